package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.login.LoginFragment;

/**
 * Single-fragment screen showing a LoginFragment; getActivity returns this activity itself. Its
 * class name also names the login preferences file.
 */
public class LoginActivity extends AbstractFragmentActivity
{
    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[] {new LoginFragment()};
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }
}
