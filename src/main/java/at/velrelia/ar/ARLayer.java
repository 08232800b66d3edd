/*
 * Holds one layer of POIs and narrows them in three stages: poiList passes the initial filter
 * chain into preFilteredPoiList, then the position filter chain into visiblePoisAtLocation, then
 * the optional post filter into visiblePois. Every filter is handed the current observer just
 * before it runs, so setObserver must come before filtering. Drawing sorts the post filter's
 * visible POIs by inclination and stacks labels of POIs at similar inclinations. Most methods are
 * synchronized on the layer, so filtering and drawing of one layer do not interleave.
 */
package at.velrelia.ar;

import android.content.Context;
import android.util.Log;

import at.velrelia.ar.filter.PoiFilter;
import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.opengl.GLLabel;
import at.velrelia.ar.renderer.PoiRenderer;
import at.velrelia.ar.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * An AR-Layer holds several Pois.
 * Every AR-Layer can be set enabled or disabled in order to 
 * include, exclude the Layer from rendering cycle
 * 
 * An Layer also holds the Renderer used
 * for the POIs
 * 
 *
 */
public class ARLayer {
	private static final String LOG_TAG = "ARLayer";
	
	boolean enabled;
	Observer observer;
	String name;
	private PoiRenderer renderer;
	
	/**
	 * isDataSet reports true when either this flag or hasPois is set.
	 */
	boolean dataSet = false;
	/**
	 * Set by ARControllerGL where ARControllerSW sets dataSet.
	 */
	boolean hasPois = false;

	public List<ARGeoObject> poiList = new ArrayList<ARGeoObject>();

	public List<ARGeoObject> preFilteredPoiList = new ArrayList<ARGeoObject>();
	public List<ARGeoObject> visiblePoisAtLocation = new ArrayList<ARGeoObject>();
	public List<ARGeoObject> visiblePois = new ArrayList<ARGeoObject>();

	private ArrayList<PoiFilter> initialFilterChain = new ArrayList<PoiFilter>();
	private ArrayList<PoiFilter> positionFilterChain = new ArrayList<PoiFilter>();
	private PoiFilter postFilter;
	private ARGeoObject focusedObject;

	/**
	 * Built with ascending false, so drawLayer visits POIs from highest to lowest inclination.
	 */
	private InclinationComperator inclinationComparator = new InclinationComperator(false);

	private boolean useMetrics;

	
	ARLayer(String layerName) {
		setName(layerName);
	}
	
	/**
	 * uses the post filter maxDistance or the distance from the POI to the observer
	 * 
	 * @param geoObject
	 * @return
	 */
	private float getDistanceForObject(ARGeoObject geoObject) {
		// Whenever a post filter is set its maximum distance wins; only without one is the
		// object's own distance to the observer used.
		float distance = postFilter != null ? (float) postFilter.getMaxDistance() : 
				geoObject.getDistanceToObserver(observer.positionInVector());

		return distance;
	}

	/**
	 * uses the post filter minDistance or zero
	 * 
	 * @return
	 */

	private float getMinFilterDistance() {
		float distance = postFilter != null ? (float) postFilter.getMinDistance() : 0f;		

		return distance;
	}

	/**
	 * With an empty chain the result is poiList itself rather than a copy, so preFilteredPoiList
	 * then shares the same list object; the later stages behave the same way.
	 */
	final synchronized void applyInitialFilters() {
		List<ARGeoObject> initializedList = poiList;

		for (PoiFilter poiFilter : initialFilterChain) {
			poiFilter.setObserver(observer);
			initializedList = poiFilter.filter(initializedList);
		}

		Log.i(LOG_TAG, "Elements after Initial Filtering: " + initializedList.size());
		preFilteredPoiList = initializedList;
	}

	final synchronized void applyPositionFilters() {
		List<ARGeoObject> poisAtLocation = preFilteredPoiList;
		
		for (PoiFilter poiFilter : positionFilterChain) {
			poiFilter.setObserver(observer);
			poisAtLocation = poiFilter.filter(poisAtLocation);
		}
		Log.i(LOG_TAG, "Pois after pre-filtering: " + poisAtLocation.size());
		visiblePoisAtLocation = poisAtLocation;
	}
	
	/**
	 * Without a post filter visiblePois becomes the same list as visiblePoisAtLocation.
	 */
	final synchronized void applyPostFilter() {
		List<ARGeoObject> currentPois = visiblePoisAtLocation;
		if (postFilter != null) {
			postFilter.setObserver(observer);
			currentPois = postFilter.filter(currentPois);
		}

		visiblePois = currentPois;
	}
	
	/**
	 * Computes the positions of all POIs, then runs the initial filters on them.
	 */
	final synchronized void updatePositions() {
		for (ARGeoObject poi : poiList) {
			poi.calculateGeoPosition();
		}

		// Runs after the loop so the initial filters see freshly calculated positions.
		applyInitialFilters();
	}

	/**
	 * Runs the position filters and the post filter on the initially filtered POIs.
	 */
	final synchronized void updateVisiblePois() {
		applyPositionFilters();

		applyPostFilter();
	}

	/**
	 * Reruns all three stages on existing positions without recalculating them; call
	 * updatePositions first when POI coordinates must be refreshed.
	 */
	public synchronized void doFiltering() {
		applyInitialFilters();

		applyPositionFilters();

		applyPostFilter();
	}

	public synchronized void drawLayer(GL10 gl, GLCamera cam, Context context) {

		// Sorts a copy so the list returned by getPois keeps its own order.
		List<ARGeoObject> sortedPoiList = new ArrayList<ARGeoObject>(getPois());

		inclinationComparator.setObserver(cam);
		Collections.sort(sortedPoiList, inclinationComparator);
		
		float cumulatedInclination = Float.NaN;
		String lastName = null;
		int offset = 1;
		for (ARGeoObject markerPOI : sortedPoiList) {
			// Without a post filter isVisible is always false, so nothing in the layer is drawn.
			if (isVisible(markerPOI)) {
				markerPOI.setMetricLabel(useMetrics);
				boolean isFocused = isFocused(markerPOI);
				if (isFocused) {
					setFocusedObject(markerPOI);
				}

				GLLabel.GLLabelRotation rotation = GLLabel.GLLabelRotation.up;
				float currentInclination = markerPOI.getInclinationToObserver(cam);
				// Offset counts consecutive drawn POIs lying within 5 degrees of the previous one:
				// with clamped differences of 3 and then 7 degrees the offsets run 1, 2, 1. The
				// first visible POI keeps offset 1, and each POI is compared only with the one
				// drawn just before it.
				if (! Float.isNaN(cumulatedInclination)) {
					float inclDiff = (float) MathUtils.clampAngle(cumulatedInclination - currentInclination);
					if (inclDiff <= 5) {
						offset ++;
					} else {
						offset = 1;
					}
					cumulatedInclination = currentInclination;
				} else {
					cumulatedInclination = currentInclination;
				}

				if (isFocused) {
					Log.i(LOG_TAG, "Inclination: " + currentInclination + " name:" + markerPOI.getName() + 
							" - Inclination: " + cumulatedInclination + " name:" + lastName + 
							"- Offset:" + offset);
				}

				// Passes the post filter's minimum and maximum distance, a rotation that stays up
				// for every POI, and the stacking offset.
				markerPOI.draw(gl, cam, context, isFocused, 
						getMinFilterDistance(), getDistanceForObject(markerPOI), 
						rotation, offset);	

				lastName = markerPOI.getName();
			}
		}
	}

	public synchronized ARGeoObject getFocusedObject() {
		return focusedObject;
	}
	
	/**
	 * Returns the live chain, not a copy, so adding filters to it changes the next filtering run;
	 * the same holds for the position chain.
	 */
	public synchronized List<PoiFilter> getInitialFilterChain() {
		return initialFilterChain;
	}

	public String getName() {
		return name;
	}


	/**
	 * Drawing uses the post filter's own visible list, not the visiblePois field set by
	 * applyPostFilter.
	 */
	public synchronized List<ARGeoObject> getPois() {
		return postFilter != null ? postFilter.getVisiblePois() : poiList;
	}


	public synchronized List<PoiFilter> getPositionFilterChain() {
		return positionFilterChain;
	}

	
	public synchronized PoiRenderer getRenderer() {
		return renderer;
	}

	public synchronized List<ARGeoObject> getVisiblePois() {
		return getPois();
	}

	public synchronized List<ARGeoObject> getVisiblePoisAtLocation() {
		return visiblePoisAtLocation;
	}
	
	public boolean isDataSet() {
		return dataSet || hasPois;
	}
	
	/**
	 * Layer active/inactive
	 * 
	 * @return
	 */
	public synchronized boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Both focus and visibility tests update the post filter's observer and then delegate to it,
	 * answering false when no post filter is set.
	 */
	public synchronized boolean isFocused(ARGeoObject geoObject) {
		boolean isFocused = false;
		if (postFilter != null) {
			postFilter.setObserver(observer);
			isFocused = postFilter.isFocused(geoObject);
		}
		
		return isFocused;
	}
	
	public synchronized boolean isVisible(ARGeoObject geoObject) {
		boolean isVisible = false;
		if (postFilter != null) {
			postFilter.setObserver(observer);
			isVisible = postFilter.isVisible(geoObject);
		}
		
		return isVisible;
	}

	/**
	 * Prepares every POI in poiList, not only the filtered ones.
	 */
	public synchronized void prepareLayer(GL10 gl, GLCamera cam, Context context){

		for (ARGeoObject markerPOI : poiList) {
			markerPOI.prepare(gl, cam, context);
		}
	}

	
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void setFocusedObject(ARGeoObject focusedObject) {
		this.focusedObject = focusedObject;
	}

	public void setName(String name) {
		this.name = name;
	}

	public synchronized void setObserver(Observer observer) {
		this.observer = observer;
	}
	
	public synchronized void setPostFilter(PoiFilter postFilter) {
		this.postFilter = postFilter;
	}

	public synchronized void setRenderer(PoiRenderer renderer) {
		this.renderer = renderer;
	}

	
	public synchronized void setUseMetrics(boolean useMetrics) {
		this.useMetrics = useMetrics;
	}
	
	public synchronized void toggleEnabled() {
		enabled = !enabled;
	}

}
