/*
 * Shows one selected pin on the map, with a popup label view anchored above it whose arrow image
 * is rotated toward that pin. setCurrentPin swaps the pin in the visible item list and posts an
 * arrow update. Each drawn item re-attaches the label at the pin's point unless a fade is running.
 * A tap on the pin shows a hidden label, and a tap elsewhere fades a visible one out. The shared
 * animation listener keeps isAnimating and isPopupVisible in step with the fades. setNodeLabelView
 * must run before setCurrentPin or updateArrowOrientation, because both use the arrow view and the
 * base matrix it creates.
 */
package com.garsavex.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.adapters.NodeIndexAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.location.LocationManager;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class NodeIndexOverlay extends AbstractItemizedOverlay {

	// ================================================================================
	// Variables
	// ================================================================================

	// Current selected POI
	private MapItem mCurrentPin;

	/**
	 * Null until setNodeLabelView supplies it; onSingleTapConfirmed and hideNodeLabel check for
	 * null, but updateNodeLabel does not.
	 */
	private View mNodeLabelView;
	private Animation mNodeLabelFadeIn;
	private Animation mNodeLabelFadeOut;
	/**
	 * True from the start to the end of either fade; while it is set, onDrawItem skips
	 * re-attaching the label.
	 */
	private boolean isAnimating;

	// Arrow image
	private ImageView mArrowImageView;

	private boolean isPopupVisible;

	/**
	 * Heading passed to the first arrow rotation after each setCurrentPin.
	 */
	private double mInitialUserHeading;

	/**
	 * Built once in setNodeLabelView to centre the arrow drawable in its view, and restored before
	 * every rotation.
	 */
	private Matrix mPretranslatedMatrix;

	/**
	 * Pin drawable height, used as a negative y offset so the label sits above the pin rather than
	 * over it.
	 */
	private int mMarkerHeight;

	// ================================================================================
	// Constructors
	// ================================================================================

	public NodeIndexOverlay(final MapFragment activity, MapView mapView) {

		super(activity, mapView, activity.getResources().getDrawable(R.drawable.node_map_pin),
				new DefaultResourceProxyImpl(mapView.getContext()));

		this.mCurrentPin = null;
		this.mNodeLabelView = null;
		this.mNodeLabelFadeIn = null;
		this.mNodeLabelFadeOut = null;
		this.isAnimating = false;
		this.mArrowImageView = null;
		this.isPopupVisible = false;
		this.mInitialUserHeading = 0;
		this.mPretranslatedMatrix = null;

		mNodeLabelFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		mNodeLabelFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);

		// Both fades share one listener, which tells them apart in onAnimationEnd by comparing
		// against these two instances.
		mNodeLabelFadeIn.setAnimationListener(mNodeLabelAnimListener);
		mNodeLabelFadeOut.setAnimationListener(mNodeLabelAnimListener);

		mMarkerHeight = activity.getResources().getDrawable(R.drawable.node_map_pin).getIntrinsicHeight();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

		if (mCurrentPin != null) {

			Point touchPoint = new Point();
			Point itemPoint = new Point();

			// A tap on the current pin shows the label if it is hidden; returning true consumes
			// the tap.
			if (eventHitsItem(event, mCurrentPin, touchPoint, itemPoint)) {

				this.hideNodeLabel(false);
				return true;

			} else if (mNodeLabelView != null && mNodeLabelView.getVisibility() == View.VISIBLE) {
				// A tap elsewhere fades out a visible label; with no pin, or a label already
				// hidden, false lets other handlers see the tap.
				this.hideNodeLabel(true);
				return true;
			}
		}

		return false;
	}

	@Override
	public MapItem addItem(MapDisplayable info, boolean visible) throws OrMapperException {

		// super may return null; otherwise every added item gets the pin marker anchored at bottom
		// centre, so the pin's tip marks the point.
		MapItem item = super.addItem(info, visible);
		if (item != null) {
			Drawable marker = getIcon(R.drawable.node_map_pin);
			item.setMarker(marker);
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		}
		return item;
	}

	public void setCurrentPin(MapDisplayable info) {

		// Drops the previous pin from the drawn items before the new one is added.
		mVisibleItems.remove(mCurrentPin);

		try {
			mCurrentPin = addItem(info, true);

			// Posting defers the rotation to the arrow view's message queue; this throws if
			// setNodeLabelView has not been called yet.
			mArrowImageView.post(new Runnable() {
				@Override
				public void run() {
					updateArrowOrientation(mInitialUserHeading);
				}
			});
		} catch (OrMapperException e) {
			// On failure the old pin has already left the visible items, but mCurrentPin still
			// refers to it.
			e.printStackTrace();
		}

		mMapView.invalidate();
		populate();
	}

	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		// Returning false means the overlay never snaps to an item.
		return false;
	}

	@Override
	protected void onDrawItem(Canvas canvas, MapItem item, Point curScreenCoords) {
		super.onDrawItem(canvas, item, curScreenCoords);

		// Keeps the label from being detached and re-added in the middle of a fade.
		if (!isAnimating) {
			updateNodeLabel();
		}
	}

	// ================================================================================
	// NodeIndexOverlay public API
	// ================================================================================

	public void setMapView(MapView mapView)
	{
		this.mMapView = mapView;
	}

	/**
	 * This should be called when the mNodeLabelView instance is created
	 */
	public void setNodeLabelView(View view) {

		this.mNodeLabelView = view;

		// Store arrow imageview and initialize with pre translated rotation
		this.mArrowImageView = (ImageView) mNodeLabelView.findViewById(R.id.NodeIndexLabel__IconDistance);
		// Measuring with UNSPECIFIED gives a size before layout, which the centring translation
		// needs.
		this.mArrowImageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		if (mPretranslatedMatrix == null) {
			mPretranslatedMatrix = new Matrix();
			// Integer halves; for a 60x60 measured view and a 40x40 drawable this translates by
			// (10, 10).
			mPretranslatedMatrix.preTranslate(mArrowImageView.getMeasuredWidth() / 2
					- (mArrowImageView.getDrawable().getIntrinsicWidth() / 2), mArrowImageView.getMeasuredHeight() / 2
					- (mArrowImageView.getDrawable().getIntrinsicHeight() / 2));
		}
		mArrowImageView.setImageMatrix(mPretranslatedMatrix);
	}

	public View getNodeLabelView() {
		return this.mNodeLabelView;
	}

	public boolean isPopupVisible() {
		return isPopupVisible;
	}

	public void setPopupVisible(boolean flag) {
		isPopupVisible = flag;
	}

	/**
	 * Called from onDrawItem. Should be called only when the mNodeLabelView is set and mCurrentPin is not null. Draw a
	 * pop up above the location of the NodeIndexOverlay pin
	 */
	private void updateNodeLabel() {

		// A view can only have one parent, so the label is removed before it is added again on
		// each draw.
		mMapView.removeView(mNodeLabelView);

		// Bottom centre of the label at the pin point, moved up by the pin height; with a 48 px
		// pin, the label's bottom edge sits 48 px above the point.
		MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, mCurrentPin.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0,
				-mMarkerHeight);
		mNodeLabelView.setLayoutParams(mapParams);

		mMapView.addView(mNodeLabelView);
		// Mirrors the label's actual visibility after it is re-attached.
		isPopupVisible = mNodeLabelView.getVisibility() == View.VISIBLE;
		mMapView.postInvalidate();
	}

	/**
	 * Fades the popup label out or in
	 * 
	 * @param animate
	 *            true fades a visible label out and hides it, false shows a hidden label and fades it in
	 */
	public void hideNodeLabel(boolean animate) {

		if (mNodeLabelView != null) {
			if (animate && mNodeLabelView.getVisibility() == View.VISIBLE) {
				mNodeLabelView.startAnimation(mNodeLabelFadeOut);
				// The view is hidden as soon as the fade-out starts; the listener clears
				// isPopupVisible only when the fade ends.
				mNodeLabelView.setVisibility(View.GONE);
			} else if (!animate && mNodeLabelView.getVisibility() == View.GONE) {
				// Made visible before the fade-in starts, so the animation plays on a shown view.
				mNodeLabelView.setVisibility(View.VISIBLE);
				mNodeLabelView.startAnimation(mNodeLabelFadeIn);
			}
		}
	}

	/**
	 * Rotates the arrow towards the current pin
	 * 
	 * @param azimuth
	 *            User's device azimuth
	 */
	public void updateArrowOrientation(final double azimuth) {

		// Restores the centred base matrix before rotateArrow applies the new angle.
		mArrowImageView.setImageMatrix(mPretranslatedMatrix);

		// E6 coordinates are turned into degrees; for example 52520000 becomes 52.52.
		final double angle = LocationManager.getBearingToLocation(mContext, azimuth, mCurrentPin.getPoint().getLatitudeE6() / 1E6,
				mCurrentPin.getPoint().getLongitudeE6() / 1E6);
		NodeIndexAdapter.rotateArrow(mArrowImageView, angle);
	}

	/**
	 * Sets the initial user heading
	 * 
	 * @param userHeading
	 *            User heading
	 */
	public void setInitialUserHeading(double userHeading) {
		this.mInitialUserHeading = userHeading;
	}

	// ================================================================================
	// NodeLabel callback
	// ================================================================================

	Animation.AnimationListener mNodeLabelAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			isAnimating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimating = false;
			// Only the two animations loaded in the constructor change isPopupVisible.
			if (animation.equals(mNodeLabelFadeIn)) {
				isPopupVisible = true;
			} else if (animation.equals(mNodeLabelFadeOut)) {
				isPopupVisible = false;
			}
		}
	};
}
