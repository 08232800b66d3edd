/*
 * For each angular band of width angleStep, picks the POI that rises most steeply above the
 * observer, measured as height gain divided by distance. filter walks the input once and closes a
 * band as soon as a POI's inclination passes the band's upper edge. Bands therefore match angle
 * ranges only when the list is ordered by ascending inclination. The picks are stored in peaks and
 * served by getVisiblePois, and filter needs setObserver first whenever the list is non-empty.
 */
package at.velrelia.ar.filter;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DominatingPeakFilter implements PoiFilter {
	
	private Observer observer;
	private List<ARGeoObject> peaks;
	private double angleStep;

	public DominatingPeakFilter(double angleStep) {
		this.angleStep = angleStep;
	}
	
	
	
	@Override
	public List<ARGeoObject> filter(List<ARGeoObject> pois) {
		
		peaks = new ArrayList<ARGeoObject>();
		
		if (pois.size() > 0) {

			double observerHeight = observer.getHeight();
			int startIndex = 0;
			// The angle is truncated to an int on each step, so fractional steps drift. For
			// example, angleStep 22.5 gives angles 0, 22, 44 and so on.
			for (int angle = 0; angle < 360+angleStep; angle = (int) (angle + angleStep)) {
				List<ARGeoObject> segment = new ArrayList<ARGeoObject>();
				while(startIndex < pois.size()) {
					ARGeoObject poi = pois.get(startIndex);
					// The upper edge is inclusive. The first POI above it ends the band and stays
					// at startIndex, so it opens the next band.
					if (poi.getInclinationToObserver(observer) <= angle+angleStep) {
						segment.add(poi);
					}
					else {
						break;
					} // if
					startIndex++;
				} // while(startIndex < pois.size())
				
				ARGeoObject currentDominatingPeak = null;
				for (ARGeoObject segmentPoi : segment) {
					if (currentDominatingPeak == null) {
						currentDominatingPeak = segmentPoi;
					}
					else {
						
						// Compares slopes. A peak 1000 m above the observer at 10 km (0.1) beats
						// one 2000 m above at 40 km (0.05).
						if ((segmentPoi.getHeight() - observerHeight) / segmentPoi.getDistanceToObserver(observer.positionInVector())
								> (currentDominatingPeak.getHeight() - observerHeight) / currentDominatingPeak.getDistanceToObserver(observer.positionInVector())) {
							currentDominatingPeak = segmentPoi;
						}
					} // else
				}
				
				// An empty band adds nothing, so peaks can hold fewer entries than there are
				// bands.
				if (currentDominatingPeak != null) {
					peaks.add(currentDominatingPeak);
				}
				
			} // for
		}
		
		return peaks;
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
		return 100*1000; // 100 km
	}

	@Override
	public List<ARGeoObject> getVisiblePois() {
		return peaks;
	}

	@Override
	public void setObserver(Observer observer) {
		this.observer = observer;
		
	}

	@Override
	public boolean isFocused(ARGeoObject poi) {
		return false;
	}

	@Override
	public double getNearestPoiDistance() {
		return 0;
	}

	@Override
	public float getDistance() {
		return 0;
	}

	@Override
	public boolean isVisible(ARGeoObject poi) {
		return true;
	}

}
