/*
 * Declares an activity whose createFragments returns a one-element array holding a new
 * ServerSideChapterFragment, and whose getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.ServerSideChapterFragment;

public class ServerSideChapterActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment[] createFragments() {
        Fragment[] result = new Fragment[] { new ServerSideChapterFragment() };

        return result;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
