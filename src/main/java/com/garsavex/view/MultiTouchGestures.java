package com.garsavex.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Generic class to recognize common single and multi touch gestures.
 */
public abstract class MultiTouchGestures implements View.OnTouchListener {
	
	/**
	 * Types of gestures.
	 */
	public enum GestureType {
		NONE, DRAG, ZOOM
	}

	public static final float MINIMUM_ZOOM_POINTER_DISTANCE = 15.0f;

	private PointF mLastGesturePoint = new PointF();

	private float mPointerDistanceStart = 0.0f;

	private GestureType mCurrentMode = GestureType.NONE;

	/**
	 * Called when the user started a gesture.
	 * 
	 * @param view
	 *            Origin view of the called touch event.
	 * @param gesture
	 *            identifies the started gesture.
	 */
	protected abstract void onGestureStart(final View view,
			final GestureType gesture);

	/**
	 * Called when the user ended a gesture.
	 * 
	 * @param view
	 *            Origin view of the called touch event.
	 * @param gesture
	 *            identifies the ended gesture.
	 */
	protected abstract void onGestureEnd(final View view,
			final GestureType gesture);

	/**
	 * Called when the user moves the his finger(s) and the zoom mode is
	 * activated.
	 * 
	 * @param view
	 *            Origin view of the called touch event.
	 * @param center
	 *            Center of the zoom gesture.
	 * @param oldDistance
	 *            The old distance between the two pointers.
	 * @param newDistance
	 *            The new distance between the two pointers.
	 */
	protected abstract void onZoom(final View view, final PointF center,
			final float oldDistance, final float newDistance);

	/**
	 * Called when the user moves the finger on the screen and the drag mode is
	 * activated.
	 * 
	 * @param view
	 *            Origin view of the called touch event.
	 * @param lastPoint
	 *            Last drag point.
	 * @param deltaX
	 *            Delta movement in x axes.
	 * @param deltaY
	 *            Delta movement in y axes.
	 */
	protected abstract void onDrag(final View view, final PointF lastPoint,
			final float deltaX, final float deltaY);

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final GestureType oldMode = this.mCurrentMode;
		final int pointerCount = event.getPointerCount();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Determine action on num of pointers.
			if (pointerCount == 1) {
				// Start drag mode on one pointer.
				this.mLastGesturePoint.set(event.getX(), event.getY());
				this.mCurrentMode = GestureType.DRAG;
			} else if (pointerCount > 1) {
				// check if we should transit to zoom mode on multiple pointers.
				this.mPointerDistanceStart = this.getPointerDistance(event);
				if (this.mPointerDistanceStart > MINIMUM_ZOOM_POINTER_DISTANCE) {
					this.setGestureStartAtCenter(event);
					this.mCurrentMode = GestureType.ZOOM;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (pointerCount - 1 == 0) {
				// Reset to none mode when no pointer is active.
				this.mCurrentMode = MultiTouchGestures.GestureType.NONE;
			} else if (pointerCount - 1 == 1) {
				// Transit back to drag mode when after above zoom mode only
				// one pointer is active.
				this.mCurrentMode = MultiTouchGestures.GestureType.DRAG;
				final int remaining = event.getActionIndex() == 0 ? 1 : 0;
				this.mLastGesturePoint.set(event.getX(remaining),
						event.getY(remaining));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Forward action on active mode.
			switch (this.mCurrentMode) {
			case DRAG:
				this.onDrag(v, this.mLastGesturePoint, event.getX()
						- this.mLastGesturePoint.x, event.getY()
						- this.mLastGesturePoint.y);
				this.mLastGesturePoint.set(event.getX(), event.getY());
				break;
			case ZOOM:
				// Determine distance for zoom mode.
				final float pointerDistanceCurrent = this
						.getPointerDistance(event);
				if (pointerDistanceCurrent > MINIMUM_ZOOM_POINTER_DISTANCE) {
					this.onZoom(v, this.mLastGesturePoint,
							this.mPointerDistanceStart,
							pointerDistanceCurrent);
					this.mPointerDistanceStart = pointerDistanceCurrent;
					this.setGestureStartAtCenter(event);
				}
				break;
			}
			break;
		}

		if (oldMode != this.mCurrentMode) {
			// Mode changed so report to overwritten method.
			if (oldMode != MultiTouchGestures.GestureType.NONE) {
				this.onGestureEnd(v, oldMode);
			}
			if (this.mCurrentMode != MultiTouchGestures.GestureType.NONE) {
				this.onGestureStart(v, this.mCurrentMode);
			}
		}

		return true;
	}

	/**
	 * Returns the distance between the first and second pointer or 0.0f if
	 * there are less than two pointers.
	 * 
	 * @param event
	 *            Motion event holding the pointers.
	 * @return Distance between the first and second pointer.
	 */
	private float getPointerDistance(final MotionEvent event) {
		float distance = 0.0f;

		if (event.getPointerCount() >= 2) {
			final float delta_x = event.getX(0) - event.getX(1);
			final float delta_y = event.getY(0) - event.getY(1);
			distance = (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);
		}

		return distance;
	}

	/**
	 * Sets the last gesture point to the center of the first and second
	 * pointer, or to (0, 0) if there are less than two pointers.
	 * 
	 * @param event
	 *            Motion event holding the pointers.
	 */
	private void setGestureStartAtCenter(final MotionEvent event) {
		float x = 0.0f;
		float y = 0.0f;

		if (event.getPointerCount() >= 2) {
			x = (event.getX(0) + event.getX(1)) / 2.0f;
			y = (event.getY(0) + event.getY(1)) / 2.0f;
		}

		this.mLastGesturePoint.set(x, y);
	}

}
