/*
 * Declares an activity whose createFragments returns a one-element array holding a new
 * MapFragment, and whose getActivity returns itself.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.MapFragment;

public class MapActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment[] createFragments() {
        Fragment[] result = new Fragment[] { new MapFragment() };

        return result;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
