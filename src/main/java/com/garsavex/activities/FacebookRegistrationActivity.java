/*
 * Screen that shows only a FacebookRegistrationFragment: createFragments hands it to
 * AbstractFragmentActivity, and getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.registration.FacebookRegistrationFragment;

public class FacebookRegistrationActivity extends AbstractFragmentActivity
{

    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[] {new FacebookRegistrationFragment()};
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }
}
