/*
 * Shows one DayPlannerDayFragment, which the base activity adds to its container with the launch
 * intent's extras as arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.DayPlannerDayFragment;

public class DayPlannerDayActivity extends AbstractFragmentActivity
{

	@Override
	protected Fragment[] createFragments()
	{
		Fragment fragments[] = { new DayPlannerDayFragment() };
		return fragments;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

}
