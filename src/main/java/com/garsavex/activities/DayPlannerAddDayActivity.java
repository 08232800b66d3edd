/*
 * Shows one DayPlannerAddDayFragment, which the base activity adds to its container with the
 * launch intent's extras as its arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.DayPlannerAddDayFragment;

public class DayPlannerAddDayActivity extends AbstractFragmentActivity {

    @Override
    public Activity getActivity() {
        return this;
    }

	@Override
	protected Fragment[] createFragments() {
		 Fragment fragments[] =
			        { new DayPlannerAddDayFragment()
			        };
		return fragments;
	}

}
