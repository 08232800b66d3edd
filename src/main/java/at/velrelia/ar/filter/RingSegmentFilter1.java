/*
 * Splits POIs into concentric rings of equal width around the observer and exposes one ring at a
 * time. setPois copies and sorts the list, then builds the rings. setDistance or setActiveSegment
 * choose the active ring, which filter, getVisiblePois, isVisible and the distance getters read.
 * setObserver must come before setPois, because ring building measures from the observer. The
 * getters that read activeRing need a ring to have been chosen first. The heading is only stored
 * and plays no part in choosing a ring.
 */
package at.velrelia.ar.filter;

import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.DistanceComparator;
import at.velrelia.ar.Observer;
import at.velrelia.ar.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RingSegmentFilter1 implements SegmentedPoiFilter{
	public static class Ring {
		double minDistance;
		double maxDistance;
		ArrayList<ARGeoObject> pois;
		public Ring (double min, double max) {
			this.minDistance = min;
			this.maxDistance = max;
			pois = new ArrayList<ARGeoObject>();
		}
		public void add(ARGeoObject poi) {
			this.pois.add(poi);
		}
		public boolean isInRing(ARGeoObject poi) {
			return pois.contains(poi);
		}
	}
	private final static String TAG = "RingSegmentFilter";
	/**
	 * Sets how many rings are made, not what each holds: rings are equal in width, so a ring can
	 * hold more or fewer POIs than this.
	 */
	private static final int POIS_PER_RING = 40;
	private List<ARGeoObject> pois;
	private List<Ring> rings;
	private Ring activeRing;
	private Observer observer;
	private double heading;
	private double distance;
	/**
	 * Distance to the farthest POI and outer edge of the last ring. It is 0 for an empty list.
	 */
	private double maxPoiDistance;
	private int ringCount;
	/**
	 * setDistance and setActiveSegment keep this in step with activeRing.
	 */
	private int activeRingIndex;
	private double ringSize;
	private SegmentsChangedListener segmentsChangedListener;

	@Override
	public void clear() {

	}

	@Override
	public List<ARGeoObject> filter(List<ARGeoObject> pois) {
		// Ignores its argument and returns the active ring's own list, or a fresh empty list
		// before any ring is chosen.
		return ( activeRing != null) ? activeRing.pois : new ArrayList<ARGeoObject>();
	}

	@Override
	public int getActiveSegment() {
		return activeRingIndex;
	}

	@Override
	public float getDistance() {
		// Midpoint of the active ring. With 3000 m rings, ring 2 gives (6000 + 9000) / 2 = 7500.
		return (float) ((activeRing.maxDistance+ activeRing.minDistance)/2.0);
	}

	@Override
	public double[] getDistances() {
		// list of distances, starting with 0 followed by the max distance of each ring
		final double[] result = new double[rings.size() + 1];
		// n rings give n + 1 boundaries. For example, two 3000 m rings give {0, 3000, 6000}.
		result[0] = 0.0;
		// fill in the remaining values in the array
		for ( int i =1; i < result.length;i++) {
			result[i] = rings.get(i-1).maxDistance;
		}
		return result;
	}

	@Override
	public double getHeading() {
		return heading;
	}

	@Override
	public double getMaxAlpha() {
		return 0;
	}

	@Override
	public double getMaxDistance() {
		return activeRing.maxDistance;
	}

	@Override
	public double getMaxDistance(int segment) {
		return rings.get(segment).maxDistance;
	}

	@Override
	public double getMinAlpha() {
		return 360;
	}

	@Override
	public double getMinDistance() {
		return activeRing.minDistance;
	}

	@Override
	public double getMinDistance(int segment) {
		return rings.get(segment).minDistance;
	}

	@Override
	public double getNearestPoiDistance() {
		return 0;
	}

	@Override
	public int getNumSegments() {
		// rings is only set once setPois receives a non-null list.
		return rings.size();
	}

	@Override
	public List<ARGeoObject> getVisiblePois() {
		return ( activeRing != null) ? activeRing.pois : new ArrayList<ARGeoObject>();
	}

	@Override
	public boolean isFocused(ARGeoObject poi) {
		return false;
	}

	@Override
	public boolean isVisible(ARGeoObject poi) {
		return activeRing !=null && activeRing.isInRing(poi);
	}

	@Override
	public void setActiveSegment(int segment) {
		// Only indexes past the end are pulled back, onto the last ring.
		if (segment >= rings.size()) {
			segment = rings.size()-1;
		}
		activeRingIndex = segment;
		activeRing = rings.get(segment);
	}

	@Override
	public void setDistance(double distance) {
		this.distance = distance;	
		// Rings have equal width, so the index is distance / ringSize: with 3000 m rings, 7500 m
		// selects ring 2. Distances at or beyond maxPoiDistance select the last ring.
		this.activeRingIndex = Math.min((int) (this.distance / (ringSize)), rings.size() - 1);
		this.activeRing = rings.get(activeRingIndex);
	}

	@Override
	public void setHeading(double heading) {
		// Passed through MathUtils.clampAngle and stored; no ring choice depends on it.
		this.heading = MathUtils.clampAngle(heading);
	}

	@Override
	public void setObserver(Observer observer) {
		this.observer = observer;

	}

	@Override
	public void setPois(List<ARGeoObject> pois) {
		// Copied so that sorting in createRings does not reorder the caller's list. A null list
		// clears the stored list but keeps the existing rings.
		this.pois = (pois != null) ? new ArrayList<ARGeoObject>(pois) : null;
		if (pois != null) {
			this.rings = createRings(this.pois);			
		}
		
	}

	@Override
	public void setSegmentsChangedListener(SegmentsChangedListener listener) {

	}
	private List<Ring> createRings(List<ARGeoObject> pois) {
		// After this sort the last element is read as the farthest POI.
		Collections.sort(pois, new DistanceComparator(observer));
		double[] myPosition = observer.positionInVector();
		// distance of the most distant POI to the position
		int gesamt = pois.size();
		this.maxPoiDistance = gesamt > 0 ? pois.get(gesamt - 1).getDistanceToObserver(myPosition) : 0;
		Log.i(TAG, "Max Distance: "+this.maxPoiDistance);
		// add 1 ensures that a last ring is created
		this.ringCount = (gesamt / POIS_PER_RING)+1;
		// For example, a farthest POI at 9000 m with 3 rings gives rings 3000 m wide.
		this.ringSize = this.maxPoiDistance/this.ringCount;
		Log.i(TAG, "Ring Size: "+ringSize);
		List<Ring> rings = new ArrayList<Ring>();
		for( int i =0; i<ringCount; i++) {
			rings.add( new Ring(i*ringSize, (i+1)*ringSize));
		}
		// now assign the pois to the rings
		for (int i=0; i < pois.size(); i++) {
			ARGeoObject poi = pois.get(i);
			// The index comes from distance over ring width: 7500 / 3000 puts the POI in ring 2.
			int ringIndex = (int) ((double) poi.getDistanceToObserver(observer.positionInVector())/ringSize);
			// The farthest POI sits exactly at maxPoiDistance, which gives index ringCount, so it
			// is pulled back into the last ring.
			ringIndex = ringIndex >= ringCount ? ringCount-1 : ringIndex;
			Log.i(TAG, "Ring index: "+ringIndex+"/ Ring Count = "+ringCount);
			rings.get(ringIndex).add(poi);
		}
		for (int i=0; i < ringCount; i++) {
			Log.i(TAG, "Objects in Ring ("+i+"): "+rings.get(i).pois.size());
		}
		
		return rings;
		
	}
	/**
	 * Rebuilds the rings from the stored list and assigns them to the field. Unlike createRings,
	 * it reads the last element without an emptiness check, so it needs a non-empty stored list.
	 */
	private void updateRings() {
		List<ARGeoObject> pois = this.pois;
		Collections.sort(pois, new DistanceComparator(observer));
		double[] myPosition = observer.positionInVector();
		// distance of the most distant POI to the position
		int gesamt = pois.size();
		this.maxPoiDistance = pois.get(gesamt - 1).getDistanceToObserver(myPosition);
		Log.i(TAG, "Max Distance: "+this.maxPoiDistance);
		// add 1 ensures that a last ring is created
		this.ringCount = (gesamt / POIS_PER_RING)+1;
		this.ringSize = this.maxPoiDistance/this.ringCount;
		Log.i(TAG, "Ring Size: "+ringSize);
		List<Ring> rings = new ArrayList<Ring>();
		for( int i =0; i<ringCount; i++) {
			rings.add( new Ring(i*ringSize, (i+1)*ringSize));
		}
		// now assign the pois to the rings
		for (int i=0; i < pois.size(); i++) {
			ARGeoObject poi = pois.get(i);
			int ringIndex = (int) ((double) poi.getDistanceToObserver(observer.positionInVector())/ringSize);
			ringIndex = ringIndex >= ringCount ? ringCount-1 : ringIndex;
			Log.i(TAG, "Ring index: "+ringIndex+"/ Ring Count = "+ringCount);
			rings.get(ringIndex).add(poi);
		}
		for (int i=0; i < ringCount; i++) {
			Log.i(TAG, "Objects in Ring ("+i+"): "+rings.get(i).pois.size());
		}
		
		this.rings = rings;
		
	}
	/**
	 * Maps the stored distance to a ring index the same way setDistance does, but without limiting
	 * it to the last ring. It also updates activeRingIndex but not activeRing, so it needs a
	 * distance below maxPoiDistance.
	 */
	private Ring getRingForDistance() {
		int ringIndex = (int) (this.distance / this.ringSize);
		this.activeRingIndex = ringIndex;
		return rings.get(ringIndex);
	}

}
