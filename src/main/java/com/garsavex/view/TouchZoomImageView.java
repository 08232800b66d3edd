package com.garsavex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view whose image is zoomed by pinching and moved by dragging. Zoomed out, the whole image
 * fits the view; it can be zoomed in up to MAXIMUM_ZOOM times that size.
 */
public class TouchZoomImageView extends ImageView {

	public static final float MAXIMUM_ZOOM = 4.0f;

	private final Matrix mMatrix = new Matrix();

	private final float[] mMatrixValues = new float[9];

	public TouchZoomImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new MultiTouchGestures() {

			@Override
			protected void onGestureStart(final View view, final GestureType gesture) {
			}

			@Override
			protected void onGestureEnd(final View view, final GestureType gesture) {
			}

			@Override
			protected void onZoom(final View view, final PointF center, final float oldDistance, final float newDistance) {
				zoom(newDistance / oldDistance, center.x, center.y);
			}

			@Override
			protected void onDrag(final View view, final PointF lastPoint, final float deltaX, final float deltaY) {
				mMatrix.postTranslate(deltaX, deltaY);
				keepInView();
			}
		});
	}

	/**
	 * Drops any zoom and move of the previous image; centerZoomOut, or the next size change, then
	 * fits the image to the view.
	 */
	public void init() {
		mMatrix.reset();
		setImageMatrix(mMatrix);
	}

	/**
	 * Zooms out until the whole image fits the view and centres it.
	 */
	public void centerZoomOut() {
		final Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		final float scale = getFitScale();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2.0f,
				(getHeight() - drawable.getIntrinsicHeight() * scale) / 2.0f);
		setImageMatrix(mMatrix);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The image may have been set before the view had its size, or the size changed with the
		// orientation.
		centerZoomOut();
	}

	/**
	 * Scale at which the whole image just fits the view.
	 */
	private float getFitScale() {
		final Drawable drawable = getDrawable();
		return Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
	}

	private void zoom(final float factor, final float centerX, final float centerY) {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mMatrix.getValues(mMatrixValues);
		final float scale = mMatrixValues[Matrix.MSCALE_X];
		final float fitScale = getFitScale();
		final float newScale = Math.max(fitScale, Math.min(fitScale * MAXIMUM_ZOOM, scale * factor));
		mMatrix.postScale(newScale / scale, newScale / scale, centerX, centerY);
		keepInView();
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, and otherwise leaves no
	 * empty space at its edges.
	 */
	private void keepInView() {
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		final RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);

		float deltaX = 0;
		float deltaY = 0;
		if (rect.width() <= getWidth()) {
			deltaX = (getWidth() - rect.width()) / 2.0f - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < getWidth()) {
			deltaX = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			deltaY = (getHeight() - rect.height()) / 2.0f - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < getHeight()) {
			deltaY = getHeight() - rect.bottom;
		}
		mMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(mMatrix);
	}
}
