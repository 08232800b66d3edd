package at.velrelia.ar.renderer;

import android.graphics.Canvas;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

/**
 * Renderer interface for AR POIs
 * A renderer should implement both POI drawing and "point-at" behaviour in order to work
 */
public interface PoiRenderer {
	
	/**
	 * 1 m is 3.280839 ft and 1 km is 0.621371 mi; 2000 m shows as 6561 ft after truncation.
	 */
	public static final double METER_TO_FEET = 3.280839;
	public static final double KM_TO_MILES = 0.621371;

	/**
	 * Draws a POI on a Canvas with given renderer attributes
	 * @param canvas Drawing canvas
	 * @param poi a POI to draw
	 * @param focused focused state, if true
	 * @param touched touched state
	 * @param labelWidth distance label
	 * @param maxDistance maximum distance of the shown POIs
	 * @param distanceFrom minimum line-of-sight distance
	 * @param observer Observer data
	 * @param stackPosition position in the stack
	 */
	public void drawPoi(final Canvas canvas, final ARGeoObject poi, 
						final boolean focused, 
						final boolean touched, 
						int labelWidth,
						final int maxDistance,
						final int distanceFrom,
						final Observer observer,
						final int stackPosition);
	
	/**
	 * Is this renderer draws lines (<code>true</code>) or Points? (<code>false</code>)
	 * @return
	 */
	public boolean isLineRenderer();
	
	/**
	 * Sets to display metric magnitudes
	 * @param isMetric
	 */
	public void showMetrics(boolean isMetric);
	

	/**
	 * Returns true when the touch at touchX, touchY hits the POI drawn at screen position labelX,
	 * labelY.
	 */
	public boolean withinPoi(float touchX, float touchY, ARGeoObject poi, float labelX, float labelY);


}
