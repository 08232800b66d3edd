package at.velrelia.ar.filter;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Special filter, creating a ring (or donutshaped) segment based on a predefined distance.
 * The POIs are sorted by how close their distance is to the specified distance.
 * 
 * 
 *
 */
public class DistanceSegmentFilter extends DistanceFilter {
	/**
	 * The facet angle
	 */
	private final static int SEGMENT_ANGLE = 60;
	/**
	 * The observer position
	 */
	private Observer segmentObserver;
	/**
	 * Constructor for defining the segment size
	 * @param distance The size of the segment
	 */
	public DistanceSegmentFilter(double distance) {
		super(distance);
	}
	
	/* (non-Javadoc)
	 * @see at.velrelia.ar.filter.DistanceFilter#filter(java.util.List)
	 */
	@Override
	public List<ARGeoObject> filter(List<ARGeoObject> pois) {
		// Keyed by |distance - maxDistance|, so walking the keys yields the POIs nearest the ring
		// first. POIs with the same delta share one key and are kept together in its list.
		SortedMap<Float, List<ARGeoObject>> deltas = new TreeMap<Float, List<ARGeoObject>>();
		// Reads segmentObserver, which only this class's setObserver assigns; the inherited
		// observer stays unset.
		double[] myPosition = segmentObserver.positionInVector();
		ArrayList<ARGeoObject> result = new ArrayList<ARGeoObject>();
		for (ARGeoObject poi : pois )
		{
			float dist = (float) (poi.getDistanceToObserver(myPosition)-maxDistance);
			if (dist < 0.0F)
				dist = -1*dist;

			List<ARGeoObject> sameDelta = deltas.get(dist);
			if (sameDelta == null) {
				sameDelta = new ArrayList<ARGeoObject>();
				deltas.put(dist, sameDelta);
			}
			sameDelta.add(poi);
		}
		Set<Float> deltalist = deltas.keySet();
		for (Float delta : deltalist) {
			result.addAll( deltas.get(delta));
		}
		visiblePois = result;
		return result;
	}
	
	
	
	/* (non-Javadoc)
	 * @see at.velrelia.ar.filter.DistanceFilter#isVisible(at.velrelia.ar.ARGeoObject)
	 */
	@Override
	public boolean isVisible(ARGeoObject poi) {
		// visible when within 1.5 km of the segment distance
		double deltaDistance = Math.abs(poi.getDistanceToObserver(segmentObserver.positionInVector())-maxDistance);
		// Example: with maxDistance 5000, a POI at 6200 m has delta 1200 and is visible, while one
		// at 6600 m is not.
		return deltaDistance< 1500;
	}

	/* (non-Javadoc)
	 * @see at.velrelia.ar.filter.DistanceFilter#setObserver(at.velrelia.ar.Observer)
	 */
	@Override
	public void setObserver(Observer observer) {
		this.segmentObserver = observer;
		
	}

	
}
