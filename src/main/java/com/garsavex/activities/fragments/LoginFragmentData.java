/*
 * Holds a login fragment usage type together with the views for the logged-off and logged-in
 * states, all set once by the constructor.
 */
package com.garsavex.activities.fragments;

import android.view.View;

import com.garsavex.activities.fragments.login.LoginFragment;

public class LoginFragmentData {
	public LoginFragment.UsageType mUsageType;
	public View mLoggedOffView;
	public View mLoggedInView;

	public LoginFragmentData(LoginFragment.UsageType usageType, View loggedOffView, View loggedInView) {
		mUsageType = usageType;
		mLoggedOffView = loggedOffView;
		mLoggedInView = loggedInView;
	}
}
