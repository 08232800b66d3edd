/*
 * Screen that shows only a FacebookFollowFriendsFragment: createFragments hands it to
 * AbstractFragmentActivity, and getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.FacebookFollowFriendsFragment;

public class FacebookFollowFriendsActivity extends AbstractFragmentActivity
{

    @Override
    protected Fragment[] createFragments()
    {
        return new Fragment[] { new FacebookFollowFriendsFragment() };
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }


}
