/*
 * Draws a vertical item picker along a curved right-hand arc and lets the user step through an
 * adapter's items by dragging. The selected text sits at mid-height, with the previous item below
 * and the next item above. A drag shifts all texts by the finger's distance until a threshold
 * commits a one-step change through setSelection, which refreshes the texts and notifies the
 * listener when the index changes. A cached bitmap holds tick marks and one bar per item, clipped
 * by a bundled mask, and is rebuilt on selection and after size changes.
 */
package at.velrelia.ar.view.sectorselection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import at.velrelia.ar.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class SectorSelectionView extends View implements View.OnTouchListener
{
	/**
	 * Marks that nothing is selected. setSelection rejects it, so the texts stay empty until a
	 * valid index is set.
	 */
	private static final int noPosition = -1;

	/**
	 * Set from the view size by computeLayout. In init the size is still zero, so these values
	 * become meaningful only after onSizeChanged.
	 */
	private int viewHeight, viewWidth, dragThreshold, angleOffset,
			dragOffset, arcLength, unusedInt;

	private String centeredText = null, afterText = null, priorText = null,
			dragText = null,
			centeredSubText = null, afterSubText = null, priorSubText = null, dragSubText = null;

	private boolean dragging, unusedBoolean;

	private int selectedPosition = noPosition;

	private Drawable unusedDrawable;

	private float primaryTextSize = 26, secondaryTextSize = 12, centerTextSize = 30;

	private float dragStartY = 0;

	private OnItemSelectedListener itemSelectedListener;

	private Bitmap bitmap, maskBitmap;

	private boolean activeColorSet = false;
	private int activeColor = Color.WHITE, inActiveColor = Color.DKGRAY, activeTextColor = Color.LTGRAY;

	private SectorSelectionAdapter adapter;

	public SectorSelectionView(final Context aContext, final AttributeSet aAttributeSet, final int aStyle)
	{
		super(aContext, aAttributeSet, aStyle);
		init();
	}

	public SectorSelectionView(final Context aContext, final AttributeSet aAttributes)
	{
		super(aContext, aAttributes);
		init();
	}

	public SectorSelectionView(final Context aContext)
	{
		super(aContext);
		init();
	}

	/**
	 * Maps a vertical position to x on a half cosine that bulges left. Positions angleOffset and
	 * angleOffset+arcLength sit at viewWidth*6/5, and their midpoint lies viewWidth/2 further
	 * left. Example with width 100: the ends sit at 120 and the middle at 70.
	 */
	private int xForAngle(float aAngle)
	{
		return (int) (viewWidth / 2 * Math.cos(((aAngle - (float) angleOffset) / (float) arcLength) * Math.PI + Math.PI / 2) + viewWidth * 6 / 5);
	}

	private void init()
	{
		setLongClickable(true);
		setClickable(true);
		setOnTouchListener(this);

		viewWidth = getWidth();
		viewHeight = getHeight();

		computeLayout();

		final InputStream maskStream = getClass().getClassLoader().getResourceAsStream("at/velrelia/ar/borderright_mask_2.png");
		maskBitmap = BitmapFactory.decodeStream(maskStream);
		closeQuietly(maskStream);
		Log.i("SectorSelectionView", "Masking image = " + maskBitmap);

		final InputStream is = getClass().getClassLoader().getResourceAsStream("at/velrelia/ar/borderright.png");
		setBackgroundDrawable(new BitmapDrawable(is));
		closeQuietly(is);

		final float density = getContext().getResources().getDisplayMetrics().density;
		primaryTextSize *= density;
		secondaryTextSize *= density;
		centerTextSize *= density;
	}

	private static void closeQuietly(final InputStream aStream)
	{
		if (aStream == null)
			return;
		try
		{
			aStream.close();
		} catch (IOException e)
		{
			Log.w("SectorSelectionView", "Closing resource stream failed", e);
		}
	}

	/**
	 * Multiplies in place, so each call compounds on the sizes already scaled in init.
	 */
	private void applyDensity()
	{
		final float density = getContext().getResources().getDisplayMetrics().density;
		primaryTextSize *= density;
		secondaryTextSize *= density;
		centerTextSize *= density;
	}

	/**
	 * Example with height 600: dragThreshold is 300-200 = 100 and arcLength is 560. All values use
	 * integer division.
	 */
	private void computeLayout()
	{
		dragThreshold = viewHeight / 2 - viewHeight / 3;
		angleOffset = 20;
		arcLength = viewHeight - 40;
	}

	/**
	 * Renders the cached background: 20 grey tick rectangles, one bar per adapter item, the mask
	 * applied with DST_IN, then the background drawable on top. With empty background bounds it
	 * returns and leaves bitmap as it was. If allocation throws, bitmap stays null and onDraw
	 * falls back to the background drawable.
	 */
	private synchronized void rebuildBitmap()
	{
		Rect bounds = getBackground().getBounds();
		if (bounds.width() <= 0 || bounds.height() <= 0)
		{
			return;
		}

		Paint paint = new Paint();


		paint.setColor(Color.rgb(241, 241, 242));
		paint.setAlpha(255);

		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}

		try
		{
			bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		} catch (Throwable e)
		{
			bitmap = null;
			return;
		}

		Canvas canvas = new Canvas(bitmap);

		// Ticks are viewHeight/20 tall and stacked upward from the bottom edge. With height 600
		// each is 30 pixels, and the first spans 570 to 600.
		float angle = viewHeight / 20;
		for (int i = 0; i < 20; i++)
		{
			float pos = viewHeight - (float) i * angle;
			int centerX = xForAngle(pos - angle / 2) - viewWidth * 2 / 3;
			RectF segRect = new RectF(centerX, pos - angle, centerX + 40, pos);
			canvas.drawRect(segRect, paint);
		}

		paint.setColor(Color.BLUE);

		if (adapter != null && adapter.getCount() != 0)
		{
			int numSegments = adapter.getCount();
			// Bars share the arc minus 20 at each end and are never taller than 30 pixels.
			// Example: arcLength 560 with 5 items gives 520/5 = 104, capped to 30, and 40 items
			// give 13. Item 0 sits lowest, ending at arcLength-20.
			float segSize = Math.min((arcLength - angleOffset * 2) / numSegments, 30);

			for (int i = 0; i < numSegments; i++)
			{
				float pos = arcLength - (float) angleOffset - (float) i * segSize;
				int centerX = xForAngle(pos - segSize / 2) - viewWidth * 2 / 3;
				RectF segRect = new RectF(centerX, pos - segSize, centerX + 40, pos);

				if (i == getSelectedItemPosition())
				{
					paint.setColor(getActiveColor());
					paint.setStyle(Paint.Style.FILL);
				} else
				{
					paint.setColor(getActiveColor());
					paint.setAlpha(128);
					paint.setStyle(Paint.Style.FILL);
				}

				segRect.inset(0, 3);
				canvas.drawRect(segRect, paint);
			}
		}

		Paint maskp = new Paint();
		// DST_IN keeps the drawn pixels only where the mask is opaque, scaled by its alpha, which
		// clips ticks and bars to the mask's shape.
		maskp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		maskp.setColor(getActiveColor());
		if (maskBitmap != null)
			canvas.drawBitmap(maskBitmap, null, bounds, maskp);


		paint.setXfermode(null);

		getBackground().draw(canvas);
	}

	public int getActiveColor()
	{
		return (!activeColorSet ? Utils.getActiveColor() : activeColor);
	}

	public SectorSelectionAdapter getAdapter()
	{
		return adapter;
	}

	public int getSelectedItemPosition()
	{
		return selectedPosition;
	}

	@Override
	protected synchronized void onDraw(final Canvas aCanvas)
	{
		Paint paint = new Paint();

		if (bitmap == null)
		{
			rebuildBitmap();
		}

		if (bitmap != null)
		{
			aCanvas.drawBitmap(bitmap, 0, 0, paint);
		} else
		{
			getBackground().draw(aCanvas);
		}

		paint.setTextAlign(Paint.Align.CENTER);


		if (adapter == null)
			return;

		if (centeredText != null)
		{
			// Text rows sit at fixed fractions of the height, shifted by dragOffset: center at
			// 1/2, prior at 2/3, after at 1/3. Example with height 600 and offset 40: 340, 440 and
			// 240, each with its x from xForAngle.
			int posRecip = viewHeight / 2 + dragOffset;
			int centerX = xForAngle(posRecip);

			aCanvas.save();
			aCanvas.translate(centerX, posRecip);

			paint.setColor(activeTextColor);

			paint.setTextSize(centerTextSize);
			aCanvas.drawText(centeredText, 0, 0, paint);

			if (centeredSubText != null)
			{
				paint.setTextSize(secondaryTextSize);
				aCanvas.drawText(centeredSubText, 0, secondaryTextSize + 2, paint);
			}

			aCanvas.restore();
		}

		if (priorText != null)
		{
			aCanvas.save();

			float posRecip = (float) (viewHeight * 2 / 3) + dragOffset;
			int centerX = xForAngle(posRecip);

			aCanvas.translate(centerX, posRecip);

			paint.setColor(inActiveColor);

			paint.setTextSize(primaryTextSize);
			aCanvas.drawText(priorText, 0, 0, paint);

			if (priorSubText != null)
			{
				paint.setTextSize(secondaryTextSize);
				aCanvas.drawText(priorSubText, 0, 10, paint);
			}

			aCanvas.restore();
		}

		if (afterText != null)
		{
			aCanvas.save();

			float posRecip = (float) (viewHeight / 3) + dragOffset;
			int centerX = xForAngle(posRecip);

			aCanvas.translate(centerX, posRecip);

			paint.setColor(inActiveColor);

			paint.setTextSize(primaryTextSize);
			aCanvas.drawText(afterText, 0, 0, paint);

			if (afterSubText != null)
			{
				paint.setTextSize(secondaryTextSize);
				aCanvas.drawText(afterSubText, 0, 10, paint);
			}

			aCanvas.restore();
		}

		if (dragText != null)
		{
			aCanvas.save();

			float posRecip;
			// The text two steps away enters from the top (1/6) when dragging down and from the
			// bottom (5/6) when dragging up.
			if (dragOffset > 0)
				posRecip = (float) (viewHeight / 6) + dragOffset;
			else
				posRecip = (float) (viewHeight * 5 / 6) + dragOffset;

			int centerX = xForAngle(posRecip);

			aCanvas.translate(centerX, posRecip);

			paint.setColor(Color.DKGRAY);

			paint.setTextSize(primaryTextSize);
			aCanvas.drawText(dragText, 0, 0, paint);

			if (dragSubText != null)
			{
				paint.setTextSize(secondaryTextSize);
				aCanvas.drawText(dragSubText, 0, 10, paint);
			}

			aCanvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Rederives the layout from the new size and drops the cached bitmap, so the next onDraw
		// rebuilds it at the new bounds.
		viewWidth = w;
		viewHeight = h;
		computeLayout();
		bitmap = null;
	}

	/**
	 * The first event other than a lift only records the start Y and arms dragging. Later events measure
	 * the distance from that point.
	 */
	public synchronized boolean onTouch(View aArg0, MotionEvent aArg1)
	{
		if (adapter == null)
			return false;

		// An armed drag measures raw screen Y from the start point. Positive means the finger
		// moved down, which leads to the next index.
		if (dragging)
		{
			int actPos = getSelectedItemPosition();
			float distance = aArg1.getRawY() - dragStartY;

			if (aArg1.getAction() == MotionEvent.ACTION_MOVE)
			{
				Log.i("ddd", "ontouch " + distance);
				// Crossing the threshold commits one step at once and disarms, so the next event
				// re-arms from the current finger position. Example: threshold 100, start at 200
				// and a move to 310 steps to actPos+1.
				if (distance > dragThreshold)
				{
					dragging = false;
					dragOffset = 0;

					setSelection(actPos + 1, true);
				} else if (distance < -dragThreshold)
				{
					dragging = false;
					dragOffset = 0;

					setSelection(actPos - 1, true);
				} else if (actPos > 0 && distance < 0 || actPos < adapter.getCount() - 1 && distance > 0)
				{
					// Within the threshold the texts follow the finger only when a neighbour
					// exists in that direction. && binds before ||, so each side is a separate
					// bound check.
					dragOffset = (int) distance;

					// text two positions away, shown while dragging
					if (distance < 0 && actPos > 1)
					{
						dragText = getAdapter().getString(actPos - 2);
						dragSubText = getAdapter().getSubText(actPos - 2);
					} else if (distance > 0 && actPos < adapter.getCount() - 2)
					{
						dragText = getAdapter().getString(actPos + 2);
						dragSubText = getAdapter().getSubText(actPos + 2);
					} else
					{
						dragText = null;
						dragSubText = null;
					}

					invalidate();
				} else
				{
					dragOffset = 0;
					dragText = null;
					dragStartY = 0;
					dragging = false;
					invalidate();
				}
			} else if (aArg1.getAction() == MotionEvent.ACTION_UP)
			{
				// On release, more than half the threshold still counts as a step. With threshold
				// 100, a 60 pixel drag moves one item and a 40 pixel drag snaps back.
				if (Math.abs(distance) > Math.abs(dragThreshold) / 2)
				{
					if (distance > 0)
					{
						setSelection(actPos + 1, true);
					} else if (distance < 0)
					{
						setSelection(actPos - 1, true);
					}
				}

				dragging = false;
				dragOffset = 0;
				dragStartY = 0;
			}
		} else if (aArg1.getAction() != MotionEvent.ACTION_UP)
		{
			// Any event other than a lift arms dragging. Every event is consumed while an adapter
			// is set.
			dragging = true;
			dragStartY = aArg1.getRawY();
		}

		return true;
	}

	public void setActiveColor(int activeColor)
	{
		this.activeColor = activeColor;
		this.activeColorSet = true;
	}

	public void setActiveTextColor(int activeTextColor)
	{
		this.activeTextColor = activeTextColor;
	}

	public void setAdapter(final SectorSelectionAdapter aAdapter)
	{
		adapter = aAdapter;

		// A selection past the new adapter's end is cleared. The following setSelection then
		// returns at once for the -1 index, without notifying.
		if (aAdapter != null && getSelectedItemPosition() >= aAdapter.getCount())
		{
			selectedPosition = noPosition;
			setCenteredString(null, null);
			setPriorString(null, null);
			setAfterString(null, null);
		}

		setSelection(getSelectedItemPosition());
	}

	protected void setAfterString(String string, String subText)
	{
		if (afterText != string || afterSubText != subText)
		{
			Log.i("ddd", "Removing after view");
			afterText = string;
			afterSubText = subText;
		}
	}

	protected void setCenteredString(String string, String subText)
	{
		if (centeredText != string || centeredSubText != subText)
		{
			centeredText = string;
			centeredSubText = subText;
		}
	}

	public void setInActiveTextColor(int inActiveTextColor)
	{
		this.inActiveColor = inActiveTextColor;
	}

	public void setOnItemSelectionListener(OnItemSelectedListener aItemSelectedListener)
	{
		this.itemSelectedListener = aItemSelectedListener;
	}

	protected void setPriorString(String string, String subText)
	{
		if (string != priorText || priorSubText != subText)
		{
			Log.i("ddd", "Removing prior view");
			priorText = string;
			priorSubText = subText;
		}
	}

	public synchronized void setSelection(int aPosition)
	{
		setSelection(aPosition, false);
	}

	public synchronized void setSelection(int aPosition, boolean aFinished)
	{
		if (adapter == null || aPosition < 0 || aPosition >= adapter.getCount())
		{
			return;
		}

		// Compared before the assignment, so the listener fires only for a different index.
		boolean changed = (selectedPosition != aPosition);

		selectedPosition = aPosition;

		setCenteredString(getAdapter().getString(aPosition), getAdapter().getSubText(aPosition));
		if (aPosition > 0)
		{
			setPriorString(getAdapter().getString(aPosition - 1), getAdapter().getSubText(aPosition - 1));
		} else
		{
			setPriorString(null, null);
		}

		if (aPosition < getAdapter().getCount() - 1)
		{
			setAfterString(getAdapter().getString(aPosition + 1), getAdapter().getSubText(aPosition + 1));
		} else
		{
			setAfterString(null, null);
		}

		// Clears drag state, so a selection made during a drag does not keep a shifted offset or
		// stale drag text.
		dragText = null;
		dragging = false;
		dragStartY = 0;
		dragOffset = 0;

		rebuildBitmap();
		postInvalidate();

		if (changed && itemSelectedListener != null)
		{

			// Called while this view's lock is held. aFinished is true for touch-driven steps and
			// false through setSelection(int).
			itemSelectedListener.onItemSelected(this, centeredText, aPosition, aFinished);
		}
	}

}
