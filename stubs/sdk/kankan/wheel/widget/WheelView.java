// Replacement for the kankan wheel widget library: a small vertical picker. It shows a few of its
// adapter's items with the current one centred in a band, scrolls by touch (dragging moves one
// item per item height), and tells its changing listeners (wheel, old, new) whenever the current
// item changes, by touch or by setCurrentItem.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View
{
    private static final int VISIBLE_ITEMS    = 5;
    private static final int BACKGROUND_COLOR = 0xFFF4F4F4;
    private static final int SELECTION_COLOR  = 0x403070C0;

    private WheelViewAdapter                   mAdapter;
    private int                                mCurrentItem = 0;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    /** Views drawn in the rows around the centre (one extra row on each side while dragging). */
    private final View[] mRowViews = new View[VISIBLE_ITEMS + 2];
    private int          mItemHeight = 0;
    private final Paint  mSelectionPaint = new Paint();

    private float mDownY;
    private int   mDownItem;
    /** How far the items are drawn below their rest position during a drag. */
    private int   mScrollOffset = 0;

    public WheelView(Context context)
    {
        super(context);
        mSelectionPaint.setColor(SELECTION_COLOR);
    }

    public void setViewAdapter(WheelViewAdapter adapter)
    {
        mAdapter = adapter;
        Arrays.fill(mRowViews, null);
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter()
    {
        return mAdapter;
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem()
    {
        return mCurrentItem;
    }

    /** Clamped to the adapter's items; the listeners hear of it only when the item changes. */
    public void setCurrentItem(int index)
    {
        int count = getItemsCount();
        if (count == 0)
        {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (index != mCurrentItem)
        {
            int oldItem = mCurrentItem;
            mCurrentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners))
            {
                listener.onChanged(this, oldItem, index);
            }
        }
    }

    private int getItemsCount()
    {
        return mAdapter != null ? mAdapter.getItemsCount() : 0;
    }

    /** As wide as the widest item and VISIBLE_ITEMS rows as high as the highest item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        mItemHeight = 0;
        View view = null;
        for (int i = 0; i < getItemsCount(); i++)
        {
            view = mAdapter.getItem(i, view, null);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            width = Math.max(width, view.getMeasuredWidth());
            mItemHeight = Math.max(mItemHeight, view.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(BACKGROUND_COLOR);
        if (mItemHeight == 0)
        {
            return;
        }
        int top = (getHeight() - mItemHeight) / 2;
        canvas.drawRect(0, top, getWidth(), top + mItemHeight, mSelectionPaint);

        int half = mRowViews.length / 2;
        for (int row = -half; row <= half; row++)
        {
            int index = mCurrentItem + row;
            if (index < 0 || index >= getItemsCount())
            {
                continue;
            }
            View view = mAdapter.getItem(index, mRowViews[row + half], null);
            mRowViews[row + half] = view;
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, getWidth(), mItemHeight);
            canvas.save();
            canvas.translate(0, top + row * mItemHeight + mScrollOffset);
            view.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || mItemHeight == 0 || getItemsCount() == 0)
        {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownItem = mCurrentItem;
                if (getParent() != null)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(event.getY());
                // falls through: the nearest item stays centred
            case MotionEvent.ACTION_CANCEL:
                mScrollOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Dragging down by one item height brings the previous item to the centre. */
    private void dragTo(float y)
    {
        int distance = (int) (y - mDownY);
        setCurrentItem(mDownItem - Math.round((float) distance / mItemHeight));
        mScrollOffset = distance - (mDownItem - mCurrentItem) * mItemHeight;
        mScrollOffset = Math.max(-mItemHeight / 2, Math.min(mItemHeight / 2, mScrollOffset));
        invalidate();
    }
}
