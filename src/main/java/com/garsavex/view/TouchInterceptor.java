package com.garsavex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows are moved by dragging them at their right edge, the grabber, to a new place.
 * While dragging, a copy of the row follows the finger. Releasing it over another row reports the
 * move to the drop listener; sliding it out to the left edge instead reports the row to the remove
 * listener.
 */
public class TouchInterceptor extends ListView {

	/**
	 * Informed when a row dragged from position from is released at position to.
	 */
	public interface DropListener {
		void onDrop(int from, int to);
	}

	/**
	 * Informed when the dragged row at position which is slid out of the list.
	 */
	public interface RemoveListener {
		void onRemove(int which);
	}

	/**
	 * Informed of every move of the finger while a row is dragged.
	 */
	public interface DragListener {
		void onDrag(int x, int y);
	}

	/**
	 * Width of the grabber at the right edge of each row, in dip.
	 */
	private static final int GRABBER_WIDTH_DIP = 64;

	private DropListener mDropListener = null;
	private RemoveListener mRemoveListener = null;
	private DragListener mDragListener = null;

	private final int mGrabberWidth;
	private final int mTouchSlop;
	private final Paint mDragPaint = new Paint();

	// Copy of the dragged row; null while no row is dragged.
	private Bitmap mDragBitmap = null;
	// Distance from the top of the dragged row to the finger.
	private int mDragPointY;
	private int mDragY;
	private int mSrcDragPos;
	private int mDragPos;
	// Above the upper and below the lower bound the list scrolls while dragging.
	private int mUpperBound;
	private int mLowerBound;

	public TouchInterceptor(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mGrabberWidth = (int) (GRABBER_WIDTH_DIP * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(0xc0);
	}

	public void setDropListener(final DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(final RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setDragListener(final DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		if ((mDropListener != null || mDragListener != null) && ev.getAction() == MotionEvent.ACTION_DOWN) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			final int itemnum = pointToPosition(x, y);
			if (itemnum != INVALID_POSITION && x > getWidth() - mGrabberWidth) {
				final View item = getChildAt(itemnum - getFirstVisiblePosition());
				item.setDrawingCacheEnabled(true);
				// A copy, since the list may recycle the drawing cache.
				mDragBitmap = Bitmap.createBitmap(item.getDrawingCache());
				item.setDrawingCacheEnabled(false);

				mDragPointY = y - item.getTop();
				mDragY = y;
				mSrcDragPos = itemnum;
				mDragPos = itemnum;
				mUpperBound = Math.min(y - mTouchSlop, getHeight() / 3);
				mLowerBound = Math.max(y + mTouchSlop, getHeight() * 2 / 3);
				invalidate();
				// Taking the gesture here keeps it from the row's own views.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}

		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			final int itemnum = getItemForPosition(y);
			if (itemnum != INVALID_POSITION) {
				mDragPos = itemnum;
			}
			if (mDragListener != null) {
				mDragListener.onDrag(x, y);
			}
			scrollWhileDragging(y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			stopDragging();
			if (x < getWidth() / 4) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(mSrcDragPos);
				}
			} else if (mDropListener != null && mDragPos != mSrcDragPos) {
				mDropListener.onDrop(mSrcDragPos, mDragPos);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDragging();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointY, mDragPaint);
		}
	}

	/**
	 * Position of the row under y; above the first row the first, below the last row the last.
	 */
	private int getItemForPosition(final int y) {
		final int itemnum = pointToPosition(getWidth() / 2, y);
		if (itemnum != INVALID_POSITION) {
			return itemnum;
		}
		if (getChildCount() == 0) {
			return INVALID_POSITION;
		}
		if (y < getChildAt(0).getTop()) {
			return getFirstVisiblePosition();
		}
		if (y >= getChildAt(getChildCount() - 1).getBottom()) {
			return getLastVisiblePosition();
		}
		// On a divider: keep the previous target.
		return INVALID_POSITION;
	}

	private void scrollWhileDragging(final int y) {
		int speed = 0;
		if (y > mLowerBound) {
			speed = y > (getHeight() + mLowerBound) / 2 ? 16 : 4;
		} else if (y < mUpperBound) {
			speed = y < mUpperBound / 2 ? -16 : -4;
		}
		if (speed != 0 && getChildCount() > 0) {
			final View first = getChildAt(0);
			setSelectionFromTop(getFirstVisiblePosition(), first.getTop() - speed);
		}
	}

	private void stopDragging() {
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}
}
