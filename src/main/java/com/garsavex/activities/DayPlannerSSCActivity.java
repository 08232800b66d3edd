/*
 * Shows one DayPlannerSSCFragment, which the base activity adds to its container with the launch
 * intent's extras as arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garsavex.activities.fragments.DayPlannerSSCFragment;

public class DayPlannerSSCActivity extends AbstractFragmentActivity
{

	@Override
	protected Fragment[] createFragments()
	{
		Fragment fragments[] = { new DayPlannerSSCFragment() };
		return fragments;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

}
