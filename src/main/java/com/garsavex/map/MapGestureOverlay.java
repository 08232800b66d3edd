/*
 * Overlay that draws nothing and only reacts to confirmed single taps, switching the map
 * fragment's user interface between hidden and shown.
 */
package com.garsavex.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.garsavex.activities.fragments.MapFragment;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapGestureOverlay extends Overlay {
	
	private MapFragment mMapFragment;
	/**
	 * Starts false, so the first tap hides the interface and the next one shows it again.
	 */
	private boolean mIsUserInterfaceHidden;

	public MapGestureOverlay(MapFragment aMapFragment) {
		super(aMapFragment.getActivity());
		mMapFragment = aMapFragment;
	}

	@Override
	protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
		// Unused
	}

	/**
	 * Toggles the map user interface on a single tap.
	 * 
	 * return boolean
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent aMotionEvent, MapView aMapView) {
		mMapFragment.hideMapUI(!mIsUserInterfaceHidden);
		// Flipped after the fragment call so the flag matches the state just requested; returning
		// true consumes the tap.
		mIsUserInterfaceHidden = !mIsUserInterfaceHidden;
		return true;
	}

}
