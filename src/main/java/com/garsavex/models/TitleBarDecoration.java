/*
 * Holds the settings for a title bar: an icon resource id, upper, lower and location-count texts,
 * and a two-line height flag. Each has a plain getter and setter with no logic between them.
 */
package com.garsavex.models;

import com.garsavex.android.bestofberlin.R;

public class TitleBarDecoration {
    /**
     * Defaults to the app logo drawable until a caller sets another resource id.
     */
    private int navigationIconResource = R.drawable.applogo;
    /**
     * The three texts start as null until set.
     */
    private String upperText = null;
    private String lowerText = null;
    private String locationCountText = null;
	private boolean mTwoLineHeight = false;

    public int getNavigationIconResource() {
        return navigationIconResource;
    }

    public void setNavigationIconResource(int navigationIconResource) {
        this.navigationIconResource = navigationIconResource;
    }

    public String getUpperText() {
        return upperText;
    }

    public void setUpperText(String upperText) {
        this.upperText = upperText;
    }

    public String getLowerText() {
        return lowerText;
    }

    public void setLowerText(String lowerText) {
        this.lowerText = lowerText;
    }

    public String getLocationCountText() {
        return locationCountText;
    }

    public void setLocationCountText(String locationCountText) {
        this.locationCountText = locationCountText;
    }

	public void setTwoLineHeight(boolean twoLineHeight) {
		this.mTwoLineHeight = twoLineHeight;
	}

	public boolean isTwoLineHeight() {
		return this.mTwoLineHeight;
	}
}
