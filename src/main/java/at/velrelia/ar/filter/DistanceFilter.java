/*
 * Keeps only the POIs that lie strictly closer to the observer than maxDistance. filter builds a
 * new list, stores it in visiblePois for getVisiblePois, and isVisible applies the same distance
 * test to a single POI. Until setObserver has been called, filter returns its input unchanged, and
 * visiblePois stays null.
 */
package at.velrelia.ar.filter;

import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

import java.util.ArrayList;
import java.util.List;

public class DistanceFilter implements PoiFilter {

	private final static String TAG = "DistanceFilter";
	
	protected double maxDistance;
	protected Observer observer;
	
	/**
	 * Replaced, not appended to, by each filter call that has an observer.
	 */
	protected ArrayList<ARGeoObject> visiblePois;
	

	public DistanceFilter(double maxDistance) {
		this.maxDistance = maxDistance;
	}
	

	@Override
	public List<ARGeoObject> filter(List<ARGeoObject> pois) {
		
		// No distance can be measured without an observer, so the input passes through untouched.
		if (observer != null) {
			visiblePois = new ArrayList<ARGeoObject>();
		
			for (ARGeoObject poi : pois) {
				float distanceToObserver = poi.getDistanceToObserver(observer.positionInVector());
				Log.d(TAG, "Distance: "+distanceToObserver);
				// The test is strict: with maxDistance 5000 a POI at 4999.9 is kept and one at
				// exactly 5000 is dropped.
				if (distanceToObserver < maxDistance) {
					visiblePois.add(poi);				
				}
			}
			
			Log.i(TAG, "Filtered before("+pois.size()+") _ after("+visiblePois.size()+")");
			
			pois = visiblePois;
		}
		
		return pois;
	}
	
	@Override
	public double getMinAlpha() {
		return 0;
	}

	@Override
	public double getMaxAlpha() {
		return 360;
	}

	@Override
	public double getMinDistance() {
		return 0;
	}

	@Override
	public double getMaxDistance() {
		return maxDistance;
	}


	@Override
	public List<ARGeoObject> getVisiblePois() {
		return visiblePois;
	}

	@Override
	public boolean isFocused(ARGeoObject poi) {
		return false;
	}
	
	
	@Override
	public boolean isVisible(ARGeoObject poi) {
		// Recomputed from the observer's current position rather than looked up in visiblePois.
		return poi.getDistanceToObserver(observer.positionInVector())<maxDistance;
	}

	@Override
	public void setObserver(Observer observer) {
		this.observer = observer;
		
	}

	@Override
	public double getNearestPoiDistance() {
		return 0;
	}

	@Override
	public float getDistance() {
		return (float) maxDistance;
	}

	/**
	 * Takes effect on the next filter or isVisible call. visiblePois is not filtered again.
	 */
	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}
	
	
	
}
