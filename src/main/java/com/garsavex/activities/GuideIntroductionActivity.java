/*
 * Screen that shows only a GuideIntroductionFragment: createFragments hands it to
 * AbstractFragmentActivity, and getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.GuideIntroductionFragment;

public class GuideIntroductionActivity extends AbstractFragmentActivity
{

    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[]{new GuideIntroductionFragment()};
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }
}
