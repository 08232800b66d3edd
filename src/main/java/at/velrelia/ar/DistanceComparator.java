package at.velrelia.ar;

import java.util.Comparator;

/**
 * used for comparison of the distance between two Pois relationed to the obsever's position
 *
 */
public class DistanceComparator implements Comparator<ARGeoObject> {

	/**
	 * Read once in setObserver; null makes every pair compare equal.
	 */
	private double[] observerPosition;
	private boolean ascending = true;

	public DistanceComparator(Observer observer) {
		this(observer, true);
	}
	
	public DistanceComparator(Observer observer, boolean ascending) {
		setObserver(observer);
		this.ascending = ascending;
	}

	public DistanceComparator(boolean ascending) {
		this(null, ascending);
	}

	@Override
	public int compare(ARGeoObject geoPoint1, ARGeoObject geoPoint2) {
		int compare = 0;

		// Without an observer compare returns 0, so a stable sort keeps the input order.
		if (observerPosition != null) {
			if (ascending) { //Double.compare keeps small differences from being rounded away
				// Differences under a millimetre are ordered as well; e.g. 12.3456 vs 12.3441
				// compares as greater.
				compare = Double.compare(geoPoint1.getDistanceToObserver(observerPosition), geoPoint2.getDistanceToObserver(observerPosition));
			} else {
				compare = Double.compare(geoPoint2.getDistanceToObserver(observerPosition), geoPoint1.getDistanceToObserver(observerPosition));
			}
		}
		return compare;
	}

	public void setObserver(Observer observer) {
		if (observer != null) {
			observerPosition = observer.positionInVector();
		} else {
			observerPosition = null;
		}
	}	

}
