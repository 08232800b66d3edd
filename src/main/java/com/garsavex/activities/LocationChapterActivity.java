/*
 * Screen that shows only a LocationChapterFragment: createFragments hands it to
 * AbstractFragmentActivity, and getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.LocationChapterFragment;

public class LocationChapterActivity extends AbstractFragmentActivity
{
    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[] {new LocationChapterFragment()};
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

}
