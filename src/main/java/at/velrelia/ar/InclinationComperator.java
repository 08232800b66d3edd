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
		if (ascending) { //scaling before the int cast keeps small differences from being rounded away
			// Differences below 0.0001 truncate to 0; e.g. 0.00005 * 10000 = 0.5 becomes 0 and the
			// objects compare equal.
			return (int)((geoObject1.getInclinationToObserver(observer) - geoObject2.getInclinationToObserver(observer)) * 10000);
		} 
		return (int)((geoObject2.getInclinationToObserver(observer) - geoObject1.getInclinationToObserver(observer)) * 10000);
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}
}
