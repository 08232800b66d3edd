/*
 * A ToggleButton whose background drawable, text color and text alignment follow its checked state
 * and a chosen style. setStyle loads the drawables and colors for a style and turns its padding
 * into pixels. setChecked applies either the checked or the unchecked set, moves the text with
 * handleTextPlacement, and only then hands the state to ToggleButton. If no style was chosen, the
 * first setChecked picks DEFAULT. Every constructor calls setupResources because the LIGHT_SWITCH
 * style reads a color through mResources.
 */
package com.garsavex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ToggleButton;

import com.garsavex.android.bestofberlin.R;

public class OnOffSwitch extends ToggleButton {
	private Context mContext;
	
	private Resources mResources;
	private int mCheckedStateResource;
	private int mUncheckedStateResource;
	private int mCheckedColor;
	private int mUncheckedColor;
	
	/**
	 * Pixel padding derived from the style's value in setStyle. It is applied to the same edge as
	 * the text gravity, and the other three sides are set to zero.
	 */
	private int mPaddingDensityIndepentent = 0;
	
	/**
	 * Stays null until setStyle runs; setChecked uses null to apply DEFAULT lazily.
	 */
	private OnOffButtonStyle mStyle = null;

	
	public OnOffSwitch(Context context) {
		super(context);
		mContext = context;
		setupResources();
	}

	public OnOffSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setupResources();
	}
	
	public OnOffSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupResources();
	}

	@Override
	public void setChecked(boolean checked) {
		// Makes sure the drawable, color and padding fields are filled before they are used below.
		if(mStyle == null) setStyle(OnOffButtonStyle.DEFAULT);
		if (checked) {
			this.setTextColor(mCheckedColor);
			this.setBackgroundResource(mCheckedStateResource);
		} else {
			this.setTextColor(mUncheckedColor);
			this.setBackgroundResource(mUncheckedStateResource);			
		}
		// Runs before super.setChecked, so gravity and padding already match the new state when
		// the base class updates the button.
		handleTextPlacement(checked);
		super.setChecked(checked);
	}
	
	private void setupResources() {
		mResources = mContext.getResources();
	}
	
	public void setStyle(OnOffButtonStyle style) {
		mStyle = style;
		switch(mStyle) {
			case DEFAULT:
				mCheckedStateResource = R.drawable.toggle_on;
				mUncheckedStateResource = R.drawable.toggle_off;
				mCheckedColor = Color.WHITE;
				mUncheckedColor = Color.LTGRAY;
				break;
			case LIGHT_SWITCH:
				mCheckedStateResource = R.drawable.toggle_on_lightswitch;
				mUncheckedStateResource =  R.drawable.toggle_off_lightswitch;
				mCheckedColor = mResources.getColor(R.color.BackgroundButtonPressedStart);
				mUncheckedColor = Color.DKGRAY;
				break;
		}
		// The style's number is treated as dp and scaled by screen density, then truncated by the
		// int cast. For example, DEFAULT's 12 on a density 1.5 screen gives 18 px, and
		// LIGHT_SWITCH's 8 at density 2.0 gives 16 px.
		this.mPaddingDensityIndepentent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStyle.getTextPaddingPx(), getResources().getDisplayMetrics());
	}
	
	/**
	 * Text sits on the right edge when checked and on the left when unchecked if the style puts
	 * text on the checked side; otherwise the sides are swapped. setPadding also clears any top,
	 * bottom or opposite padding set elsewhere.
	 */
	private void handleTextPlacement(boolean isCheckedState) {
		// We move text when toggler is checked/unchecked
		if(mStyle.isTextOnCheckedSide()) {
			// Text is on checkedStateSide
			if(isCheckedState) {
				setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				setPadding(0, 0, mPaddingDensityIndepentent, 0);
			} else {
				setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				setPadding(mPaddingDensityIndepentent, 0, 0, 0);
			}
		} else {
			// Text is on uncheckedSide
			if(isCheckedState) {
				setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
				setPadding(mPaddingDensityIndepentent, 0, 0, 0);
			} else {
				setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				setPadding(0, 0, mPaddingDensityIndepentent, 0);
			}
		}
	}	

	/**
	 * Defines style to be used on the OnOffButton. 
	 */
	public static enum OnOffButtonStyle {
		/**
		 * Text on the unchecked side with a padding of 12dp
		 */		
		DEFAULT(12, false),
		/**
		 * Text on the checked side with a padding of 8dp
		 */
		LIGHT_SWITCH(8, true);
		 
		/**
		 * Read by setStyle as a dp value, despite the field name, and converted there to pixels.
		 */
		private int mTextPaddingPx = 0;
		private boolean mPlaceTextOnCheckedSide;
		
		OnOffButtonStyle(int textPadding, boolean placeTextOnCheckedSide) {
			mTextPaddingPx = textPadding;
			mPlaceTextOnCheckedSide = placeTextOnCheckedSide;
		}
		
		public int getTextPaddingPx() {
			return mTextPaddingPx;
		}
		
		public boolean isTextOnCheckedSide() {
			return mPlaceTextOnCheckedSide;
		}
	}

}
