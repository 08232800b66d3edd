/*
 * Draws each POI as a fixed black crosshair at the canvas origin and ignores the state, distance
 * and stack arguments; the unit setting is ignored and hit tests never match.
 */
package at.velrelia.ar.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

public class DefaultRenderer implements PoiRenderer {

	private Paint paint;

	public DefaultRenderer() {
		this.paint = new Paint();
		paint.setColor(Color.BLACK);
		// STROKE style makes the two circles rings rather than filled discs.
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Draws a simple crosshair marker.
	 */
	@Override
	public void drawPoi(Canvas canvas, ARGeoObject poi, boolean focused,
			boolean touched, int distance, int distanceFrom, int stack,
			Observer observer, int width) {
		// Drawn around (0, 0), so the marker lands wherever the caller has moved the canvas
		// origin.
		canvas.drawCircle(0, 0, 10, paint);
		canvas.drawCircle(0, 0, 5, paint);
		// Each of the four ticks runs from the inner ring (radius 5) to the outer ring (radius 10)
		// along one axis.
		canvas.drawLine(0, 5, 0, 10, paint);
		canvas.drawLine(0, -5, 0, -10, paint);
		canvas.drawLine(5, 0, 10, 0, paint);
		canvas.drawLine(-5, 0, -10, 0, paint);
	}

	@Override
	public boolean isLineRenderer() {
		return false;
	}

	@Override
	public void showMetrics(boolean isMetric) {
		// NOOP
	}

	@Override
	public boolean withinPoi(float cursorX, float cursorY, ARGeoObject poi,
			float x, float y) {
		// Always false, so touches never select a POI drawn by this renderer.
		return false;
	}

}
