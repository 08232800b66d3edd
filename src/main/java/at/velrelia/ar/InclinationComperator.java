package at.velrelia.ar;

import java.util.Comparator;

/**
 * Comparator used for comparison of two Pois relationed
 * to the observer's position
 * 
 * @see Comparator
 *
 */
public class InclinationComperator implements Comparator<ARGeoObject> {

	/**
	 * Passed as-is to getInclinationToObserver; null until setObserver is called.
	 */
	private Observer observer;
	private boolean ascending;
	
	public InclinationComperator() {
		this(true);
	}
	
	public InclinationComperator(boolean ascending) {
		this.ascending = ascending;
	}
	
	@Override
	public int compare(ARGeoObject geoObject1, ARGeoObject geoObject2) {
		if (ascending) { //Float.compare keeps small differences from being rounded away
			// Only objects with exactly equal inclinations compare equal.
			return Float.compare(geoObject1.getInclinationToObserver(observer), geoObject2.getInclinationToObserver(observer));
		} 
		return Float.compare(geoObject2.getInclinationToObserver(observer), geoObject1.getInclinationToObserver(observer));
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}
}
