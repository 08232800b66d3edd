package at.velrelia.ar.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;
import at.velrelia.geometry.PointUtils;

import java.text.NumberFormat;
import java.util.WeakHashMap;

/**
 * Draws a POI as its icon with a tilted name label; withinPoi relies on the observer and distance
 * range saved by the latest drawPoi call.
 */
public class PoiDrawableRenderer implements PoiRenderer {

	/**
	 * Formatter for the distance display
	 */
	protected static final NumberFormat format = NumberFormat.getNumberInstance();
	static {
		PoiDrawableRenderer.format.setMaximumFractionDigits(1);
	}

	protected static double ALPHA = Math.PI / 3; // 60.0;
	protected static double ALPHA1 = ALPHA / 2.0;
	protected Bitmap icon;

	/**
	 * Vertical offset between different labels, when there are multiple pois at
	 * the same position
	 */
	protected static final int LABEL_OFFSET = 30;

	/**
	 * The focused color (the color to be drawn when pois are focused).
	 */
	protected int focusedColor = Color.BLACK;

	/**
	 * The selected color (the color to be drawn when pois are selected).
	 */
	protected int selectedColor = Color.rgb(81, 112, 160);

	/**
	 * Are we using metric system (otherwise imperial)
	 */
	protected boolean isMetrics = true;

	protected Observer observer;

	/**
	 * Stack position per POI from the last draw; weak keys let dropped POIs fall out.
	 */
	protected WeakHashMap<ARGeoObject, Integer> offsets = new WeakHashMap<ARGeoObject, Integer>();
	protected float sectorSize;
	protected int minLineOfSight;
	private boolean isReady = false;

	/**
	 * Text sizes of the peak label and the distance, scaled by the display
	 * density.
	 */
	protected float textSizePeakLabel = 20f;
	protected float textSizeDistance = 15f;

	public PoiDrawableRenderer(final Context context, Drawable icon) {
		// icon must be a BitmapDrawable, otherwise the cast throws ClassCastException.
		this.icon = ((BitmapDrawable) icon).getBitmap();
		float scale = context.getResources().getDisplayMetrics().density;
		// Densities below 1 keep the base sizes; at density 2 the label text is 40 and the
		// distance text 30.
		if (scale >= 1) {
			textSizeDistance = textSizeDistance * scale;
			textSizePeakLabel = textSizePeakLabel * scale;
		}
	}

	@Override
	public synchronized void drawPoi(final Canvas canvas, final ARGeoObject poi,
			final boolean doAll, final boolean showDistance, int labelWidth,
			final int maxDistance, final int distanceFrom, final Observer observer,
			final int stackPosition) {

		String title;
		Rect textBounds = new Rect();
		// Build the title of the peak for the label (using meters or feet.
		if (isMetrics) {
			// Must match the title built in withinPoi so the hit box fits the drawn label; 1000 m
			// shows as "(3280ft)".
			title = poi.getName() + " (" + (int) poi.getHeight() + "m)";
		} else {
			title = poi.getName() + " (" + (int) (METER_TO_FEET * poi.getHeight())
					+ "ft)";
		}
		Paint textPaint = new Paint();

		this.observer = observer;
		// calculate distance to poi ! used for label sizing
		double dist = poi.getDistanceToObserver(observer.positionInVector());

		// get a scale value for the size, using the max and actual distance to
		// scale it proportionally
		sectorSize = maxDistance - distanceFrom;
		minLineOfSight = distanceFrom;
		// Scale runs linearly from 1.0 at distanceFrom to 0.7 at maxDistance, clamped outside that
		// range; distanceFrom 1000, maxDistance 11000 and a POI at 6000 m give 0.85.
		float scaleLabel = (float) ((sectorSize - (float) (dist - distanceFrom))
										/ sectorSize
										* 0.3 + 0.7);
		if(scaleLabel < 0.7){
			scaleLabel = 0.7f;
		}
		if(scaleLabel > 1.0f){
			scaleLabel = 1.0f;
		}

		// saving the canvas because of the label rotation
		
		canvas.save();
		// Setting the scale
		if (scaleLabel != 1.0f)
			canvas.scale(scaleLabel, scaleLabel); 
		
		textPaint.setTextSize(textSizeDistance);
		textPaint.setColor(Color.BLACK);
		if (showDistance) {
			// dist is in meters; 12345 m shows as "12.3km" or "7.7mi", one fraction digit with the
			// default locale's separator.
			float distance = (float) dist / 1000f;
			if (!isMetrics) {
				distance *= KM_TO_MILES;
			}
			String distMsg = format.format(distance) + (isMetrics ? "km" : "mi");
			canvas.drawText(distMsg, -icon.getWidth()/2, 12, textPaint);
		}

		textPaint.setTextSize(textSizePeakLabel);
		textPaint.getTextBounds(title, 0, title.length(), textBounds);
		textPaint.setAntiAlias(true);
		// Pads the text box 6 px on each side, then lifts it above the icon and moves it 40 px
		// right.
		textBounds.inset(-6, -6);
		textBounds.offset(0, -21);
		textBounds.offset(40, -textBounds.height() / 2);

		// Creating button rect
		RectF buttonRect = new RectF(textBounds);
		canvas.drawBitmap(icon, -icon.getWidth() / 2, -21, textPaint);

		Paint pButton = new Paint();
		pButton.setAntiAlias(true);
		pButton.setColor(Color.WHITE);

		Paint ptargetLine = new Paint();
		ptargetLine.setStrokeWidth(6.0f);
		ptargetLine.setAntiAlias(true);
		ptargetLine.setColor(Color.LTGRAY);

		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(2);

		// stacked labels are shifted up; divide by the scale so the shift is
		// independent of the label size
		float offsetLabel = (stackPosition - 1) * LABEL_OFFSET / scaleLabel;
		// draw the label

		canvas.drawLine(0, (float) (- icon.getHeight() - 1), 0, (float) (-icon.getHeight() - 16
				- offsetLabel), ptargetLine);
		// With stackPosition 3 at scale 0.85 the shift is about 70.6 units, which the scaled
		// canvas turns back into 60 px, so stacked labels stay 30 px apart on screen.
		canvas.drawLine(0, (float) (-icon.getHeight() - 16 - offsetLabel), 9, -icon.getHeight()
				- 31 - offsetLabel, ptargetLine);

		// The thin black lines go over the wider gray ones so the gray shows as an outline; the
		// reverse order would hide the black.
		canvas.drawLine(0, (float) (- icon.getHeight() - 2),  0, (float) (-icon.getHeight() - 16
				- offsetLabel), textPaint);
		canvas.drawLine(0, (float) (- icon.getHeight() - 16 - offsetLabel), 8, (float) (-icon.getHeight()
				- 30 - offsetLabel), textPaint);
		
		canvas.translate(0, -offsetLabel);
		// Tilts the label 60 degrees counter-clockwise about a point 35 px left of its lower-left
		// corner; withinPoi reverses this with the same angle and offset.
		canvas.rotate(-60, buttonRect.left - 35, buttonRect.bottom);
		canvas.drawRoundRect(buttonRect, 3, 3, pButton);
		textPaint.setColor(Color.BLACK);
		canvas.drawText(title, buttonRect.left + 3, buttonRect.bottom - 6,
				textPaint);

		// Remember the stack position for hit testing in withinPoi
		offsets.put(poi, stackPosition);

		// Pairs with the save above so scale, translation and rotation do not carry over to the
		// next POI.
		if (canvas.getSaveCount() > 0)
			canvas.restore();
	}

	/**
	 * Points renderer is not a Line one !!!!
	 */
	@Override
	public boolean isLineRenderer() {
		return false;
	}

	/**
	 * Set the color to be drawn when pois are focused
	 * 
	 * @param focusedColor
	 *            The color to be drawn when pois are focused.
	 */
	public void setFocusedColor(final int focusedColor) {
		this.focusedColor = focusedColor;
	}

	/**
	 * Set the color to be drawn when pois are selected
	 * 
	 * @param selectedColor
	 *            The color to be drawn when pois are selected.
	 */
	public void setSelectedColor(final int selectedColor) {
		this.selectedColor = selectedColor;
	}

	/**
	 * Specify the metric system for distance represting
	 */
	@Override
	public void showMetrics(boolean isMetric) {
		this.isMetrics = isMetric;
	}

	@Override
	public boolean withinPoi(float x, float y, ARGeoObject poi, float labelX,
			float labelY) {

		// Returns false until drawPoi has stored an observer.
		if (poi != null && observer != null) {

			// Check on icon
			int wIconPicture = icon.getWidth();
			int hIconPicture = icon.getHeight();

			// Icon hit box is the icon's size at the draw position, shifted by (-15, -21) and
			// grown 10 px per side; a 30x40 icon gives a 50x60 box.
			RectF r = new RectF(labelX, labelY, labelX + wIconPicture, labelY
					+ hIconPicture);
			r.offset(-15,-21);
			r.inset(-10, -10);
			if (r.contains(x, y)) {
				return true;
			}

			// 1 means no stack shift, used for a POI not drawn yet.
			int rendererOffset = 1;
			if (offsets.containsKey(poi)) {
				rendererOffset = offsets.get(poi);
			}

			// Label check
			String title;
			if (isMetrics) {
				title = poi.getName() + " (" + (int) poi.getHeight() + "m)";
			} else {
				title = poi.getName() + " ("
						+ (int) (METER_TO_FEET * poi.getHeight()) + "ft)";
			}
			// The label scale uses the range saved by the latest drawPoi, so hits follow the last
			// drawn frame.
			double dist = poi.getDistanceToObserver(observer.positionInVector());

			// scale value for the size, using the max and actual distance to
			// scale it proportionally
			float scaleLabel = (float) ((sectorSize - (float) (dist - minLineOfSight))
										/ sectorSize * 0.3 + 0.7);
			if(scaleLabel < 0.7){
				scaleLabel = 0.7f;
			}
			if(scaleLabel > 1.0f){
				scaleLabel = 1.0f;
			}

			Rect r1 = new Rect();
			Paint textPaint = new Paint();
			// Text 3 larger and 20 px padding per side make the label's hit box bigger than the
			// drawn label.
			textPaint.setTextSize(textSizePeakLabel + 3);
			textPaint.getTextBounds(title, 0, title.length(), r1);
			textPaint.setAntiAlias(true);

			r1.offset(20, 0);

			r1.inset(-20, -20);

			// now undo rotate...

			float px = x - (icon.getWidth() / 2 * scaleLabel) - labelX;
			float py = y + (scaleLabel * icon.getHeight()) + 16 
					+(rendererOffset - 1)
					* LABEL_OFFSET - labelY;

			// px, py put the touch in the label's unrotated frame, adding back the stack shift of
			// (stack - 1) * 30 px; (-35, 0) and 60 degrees match the rotation in drawPoi.
			PointF point = new PointF(-35, 0);
			PointF destPoint = new PointF(px, py);

			PointF computedPoint = PointUtils.translate(point, destPoint, 60);

			return r1.contains((int) computedPoint.x, (int) computedPoint.y);

		}

		return false;
	}
}
