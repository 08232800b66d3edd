/*
 * Declares an activity whose createFragments returns a one-element array with a new
 * WebViewFragment, and whose getActivity returns the activity itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.WebViewFragment;

public class WebViewActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment[] createFragments() {
        Fragment[] result = new Fragment[] { new WebViewFragment() };

        return result;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
