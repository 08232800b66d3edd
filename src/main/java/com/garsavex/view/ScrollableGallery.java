/*
 * Decides for each gesture whether the gallery or its scrolling parent should handle it. On
 * ACTION_DOWN onInterceptTouchEvent records the start points. On ACTION_MOVE it claims the events
 * only once the finger has moved beyond touch slop and more horizontally than vertically. onScroll
 * zeroes the first horizontal distance after each down, so the gallery does not jump by the
 * distance already covered before it took over. onFling passes the vertical speed to the scroll
 * view inside the selected page and then runs OverscrollGallery's bounce check.
 */
package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.garsavex.android.bestofberlin.R;

/**
 * Subclass of Gallery, which allows the embedding of the Gallery into a
 * ScrollView. It will listen to touch events and translate them into horizontal
 * scroll events if the user has scrolled horizontally enough. Otherwise it
 * will ignore them.
 *
 */
public class ScrollableGallery extends OverscrollGallery {
	/**
	 * A separate field from OverscrollGallery's private touchSlop, filled the same way.
	 */
	private int touchSlop;

	private boolean mIgnore;

	private float touchStartX = 0f;

	private float touchStartY = 0f;

	private float mInitialX;

	private float mInitialY;

	/**
	 * Set on every ACTION_DOWN and cleared by the first onScroll that follows it.
	 */
	private boolean mNeedToRebase;

	public ScrollableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.getTouchSlop();
	}

	public ScrollableGallery(Context context) {
		super(context);
		touchSlop = ViewConfiguration.getTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		boolean result = false;
		Log.d("travelguide", "on intercept event: " + e.getAction());

		switch (e.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            touchStartX = e.getRawX();
	            touchStartY = e.getRawY();
	            mIgnore = false;
	            mNeedToRebase = true;

	            mInitialX = e.getX();
	            mInitialY = e.getY();
	            break;

	        case MotionEvent.ACTION_MOVE:
	            float diffX_touch = Math.abs(e.getX() - mInitialX);
	            float diffY_touch = Math.abs(e.getY() - mInitialY);

	            // Checks again while the gesture is not yet ignored, or when horizontal movement
	            // has since come to dominate. So a gesture first ignored as vertical can still be
	            // taken over if it turns sideways.
	            if (!mIgnore || diffX_touch > diffY_touch) {
	                float dx = touchStartX - e.getRawX();
	                float dy = touchStartY - e.getRawY();
	                // Distance uses raw screen coordinates, while the direction test above uses
	                // view-local coordinates from the down event.
	                double hyp = Math.sqrt(dx * dx + dy * dy);

	                // For example, with a slop of 16, moving 30 px right and 10 px down gives
	                // about 31.6, above the slop, and horizontal movement dominates, so the
	                // gallery intercepts. Moving 10 right and 5 down gives about 11.2, within the
	                // slop, so the gesture is ignored.
	                mIgnore = hyp <= touchSlop || diffX_touch < diffY_touch;
	                if (mIgnore) {
	                    Log.d("travelguide", "onIntercept: ignoring!");
	                }
	                result = !mIgnore;
	            }
			    break;
	        default:
	        	// Covers ACTION_UP, ACTION_CANCEL and any other action by deferring to Gallery.
	        	result = super.onInterceptTouchEvent(e);
	            break;
        }

		return result;

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Drops only the first scroll step after each down.
		if (mNeedToRebase) {
			mNeedToRebase = false;
			distanceX = 0;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		GalleryScrollView scrollView = getScrollView();
		if (scrollView != null) {
			// The vertical velocity is passed with its sign flipped, so an upward finger fling
			// (negative velocityY) becomes a positive value.
			scrollView.fling(-(int) velocityY);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * The scroll view of the page selected now.
	 */
	private GalleryScrollView getScrollView() {
		// Searches only the currently selected page, so the result changes with the selection;
		// findViewById returns null when that page has no such view.
		return (GalleryScrollView) getSelectedView().findViewById(R.id.POIDetailActivity__ScrollView);
	}
}
