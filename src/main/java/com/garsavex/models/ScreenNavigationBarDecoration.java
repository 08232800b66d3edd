/*
 * Describes how a screen's navigation bar should look: its title, which buttons show, and the
 * drawable or string resources they use. Every setter returns this, so a caller can configure the
 * bar in one chained expression before passing it on. The title is shortened on the way in, so
 * getTitleText returns the adapted text, not the argument. The static getters return the drawable
 * ids available for the right button.
 */
package com.garsavex.models;

import com.garsavex.android.bestofberlin.R;

public class ScreenNavigationBarDecoration {

	// screen title text
	private String mtitleText = null;

	// screen navigation buttons
	private boolean mShowBackButton = false;

	private boolean mShowRightButton = false;

	private boolean mShowMarcoPolo = false;

	/**
	 * The right button defaults to the search icon. A bar that only enables the right button
	 * therefore shows search.
	 */
	private int mRightButtonResourceID = R.drawable.navigation_buttonsearch;

	/**
	 * 0 leaves no left icon chosen.
	 */
	private int mLeftButtonResourceID = 0;

	/**
	 * No initializer, so this stays 0 until set.
	 */
	private int mRightButtonTextResourceID;

	/**
	 * Titles longer than this many characters are cut and get "..." appended.
	 */
	public final static int MAX_TITLE_LENGTH = 15;

	public String getTitleText() {
		return mtitleText;
	}

	/**
	 * Stores the adapted title. null becomes "" and long text is truncated, so reading it back may
	 * not equal the argument.
	 */
	public ScreenNavigationBarDecoration setTitleText(String titleText) {
		mtitleText = adaptScreenNavigationTitle(titleText);
		return this;
	}

	public boolean isShowBackNavigation() {
		return mShowBackButton;
	}

	public ScreenNavigationBarDecoration setShowBackButton(
			boolean showBackButton) {
		mShowBackButton = showBackButton;
		return this;
	}

	public boolean isShowRightButton() {
		return mShowRightButton;
	}

	public ScreenNavigationBarDecoration setShowRightButton(boolean showRightButton) {
		mShowRightButton = showRightButton;
		return this;
	}

	public boolean isShowMarcoPolo() {
		return mShowMarcoPolo;
	}

	public ScreenNavigationBarDecoration setShowMarcoPolo(boolean showMarcoPolo) {
		mShowMarcoPolo = showMarcoPolo;
		return this;
	}

	public int getRightButtonResourceID() {
		return mRightButtonResourceID;
	}

	public ScreenNavigationBarDecoration setRightButtonResourceID(int rightButtonResourceID) {
		mRightButtonResourceID = rightButtonResourceID;
		return this;
	}

	public int getLeftButtonResourceID() {
		return mLeftButtonResourceID;
	}

	public ScreenNavigationBarDecoration setLeftButtonResourceID(int leftButtonResourceID) {
		mLeftButtonResourceID = leftButtonResourceID;
		return this;
	}

	public int getRightButtonTextResourceID() {
		return mRightButtonTextResourceID;
	}

	public ScreenNavigationBarDecoration setRightButtonTextResourceID(
			int rightButtonTextResourceID) {
		mRightButtonTextResourceID = rightButtonTextResourceID;
		return this;
	}

	public static int getSearchResourceID() {
		return R.drawable.navigation_buttonsearch;
	}

	public static int getRedSearchResourceID() {
		return R.drawable.navigation_buttonsearch_red;
	}

	public static int getUpdateButtonResourceID() {
		return R.drawable.refresh_icon;
	}

	public static int getFilterResourceID() {
		return R.drawable.filter_logo;
	}

	/**
	 * A 20-character title keeps its first 15 characters plus "...", 18 in total. A title of
	 * exactly 15 characters, or shorter, is returned unchanged.
	 */
	private String adaptScreenNavigationTitle(String text) {
		if (text == null) {
			return "";
		} else {

			String name = text;

			int length = name.length();

			// shorten very long titles
			if (length > MAX_TITLE_LENGTH) {
				String localName = name.substring(0, MAX_TITLE_LENGTH);

				// add ellipses when shortend
				localName += "...";

				name = localName;
			}

			return name;

		}
	}
}
