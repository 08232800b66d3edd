/*
 * Shows one DataManagementFragment, which the base activity adds to its container with the launch
 * intent's extras as its arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.DataManagementFragment;

public class DataManagementActivity extends AbstractFragmentActivity
{
    @Override
    protected Fragment[] createFragments()
    {
        Fragment[] fragments =
        { new DataManagementFragment() };
        return fragments;
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

}
