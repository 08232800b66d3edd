/*
 * Screen that shows only a ForgotPasswordFragment: createFragments hands it to
 * AbstractFragmentActivity, and getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.login.ForgotPasswordFragment;

public class ForgotPasswordActivity extends AbstractFragmentActivity
{
    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[] {new ForgotPasswordFragment()};
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }
}
