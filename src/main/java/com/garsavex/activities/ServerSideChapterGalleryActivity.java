/*
 * Declares an activity whose createFragments returns a one-element array holding a new
 * ServerSideChapterGalleryFragment, and whose getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.ServerSideChapterGalleryFragment;

public class ServerSideChapterGalleryActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment[] createFragments() {
        Fragment[] result = new Fragment[] { new ServerSideChapterGalleryFragment() };

        return result;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
