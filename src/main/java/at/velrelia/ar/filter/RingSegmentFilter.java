package at.velrelia.ar.filter;

import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.DistanceComparator;
import at.velrelia.ar.Observer;
import at.velrelia.ar.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Filter dividing the surroundings into angle sectors and ring segments.
 * 
 * <br />
 * <b>Principles:</b> 
 * The location is divided into 12 overlapping angle sectors of 60deg each, one starting
 * every 30deg from -30deg to 300deg, e.g. sector 1: -30-30deg, sector 2: 0-60deg....
 * The angle of each POI is compared to find the sectors containing it. The POIs are
 * sorted by distance for each sector and divided into ring segments.
 * <p>
 * The active sector is calculated as mod(round(heading / 30), 12).
 *
 */
public class RingSegmentFilter implements SegmentedPoiFilter{
	/**
	 * One distance band of a sector's POIs. A distance d belongs to it when minDistance <= d <
	 * maxDistance.
	 */
	public static class RingSegment {
		float minDistance;
		float maxDistance;
		ArrayList<ARGeoObject> pois;
		
		public RingSegment(double startAngle, double endAngle) {
			pois = new ArrayList<ARGeoObject>();
		}
		final boolean containsDistance(double distance) {
			return (distance >= minDistance && distance < maxDistance);
		}
		public boolean isInRing(ARGeoObject poi) {
			return pois.contains(poi);
		}
		public void setMax(float distance) {
			this.maxDistance = distance;			
		}
		public void setMin(float distance) {
			this.minDistance = distance;
		}
		
	}
	public class Sector {
		double startAngle;
		double endAngle;
		
		private ArrayList<ARGeoObject> pois;
		ArrayList<RingSegment> segments;
		Sector(double start, double end) {
			startAngle = start;
			endAngle = end;
			pois = new ArrayList<ARGeoObject>();
			segments = new ArrayList<RingSegmentFilter.RingSegment>();
		}
		/**
		 * Needs observer set. Sorts the sector's POIs by distance and closes a segment once it
		 * holds more than MIN_SEGMENT_SIZE POIs, so full segments hold 6. Each new segment starts
		 * at the previous POI's distance, so neighbouring segments touch.
		 */
		final void buildSegments() {
			Collections.sort(pois, new DistanceComparator(observer));
			RingSegment segment = new RingSegment(startAngle, endAngle);
			float minDist = 0.0F;
			int maxSize = pois.size();
			for (int i=0; i <maxSize; i++) {
				ARGeoObject poi = pois.get(i);
				float distance = poi.getDistanceToObserver(RingSegmentFilter.this.observer.positionInVector());
				if (segment.pois.size() > MIN_SEGMENT_SIZE) {
					segments.add(segment);
					Log.v(TAG, "Finalizing sector "+segment.minDistance +" / "+segment.maxDistance +". "+startAngle+" / "+endAngle+" : "+segment.pois.size());
					segment = new RingSegment(startAngle, endAngle);
					segment.setMin(minDist);
				}
				segment.pois.add(poi);
				segment.setMax(distance);
				minDist = distance;
			}
			// The last segment is stretched to maxPoiDistance. An empty sector therefore still
			// gets one empty segment spanning 0..maxPoiDistance, so segments is never empty after
			// building.
			segment.maxDistance = (float) maxPoiDistance;
			Log.v(TAG, "Finalizing sector "+segment.minDistance +" / "+segment.maxDistance +". "+startAngle+" / "+endAngle+" : "+segment.pois.size());
			segments.add(segment);
		}
		public void add(ARGeoObject geoObject) {
			pois.add(geoObject);
		}
		/**
		 * Returns the first segment containing the filter's distance. If none does, it falls back
		 * to the last segment and, as a side effect, moves the filter's distance to that segment's
		 * midpoint. Example: a 1200..3400 segment sets distance 2300.
		 */
		public RingSegment getActiveSegment() {
			RingSegment result = null;
			for ( int i =0; i <segments.size(); i++) {
				result = segments.get(i);
				if (result.containsDistance(distance)) {
					Log.d(TAG, "Current segment: "+startAngle+ " / "+endAngle+" /"+result.minDistance+" / "+result.maxDistance+" - "+heading+" / "+distance);
					return result;
				}
			}
			RingSegmentFilter.this.distance =  (result.maxDistance+ result.minDistance)/2.0F; 
			Log.d(TAG, "Current segment: "+startAngle+ " / "+endAngle+" /"+result.minDistance+" / "+result.maxDistance+" - "+heading+" / "+distance);
			return result;
		}
		public ArrayList<RingSegment> getSegments() {
			return segments;
		}
		/**
		 * Bounds are inclusive, so a POI on a shared border lies in both overlapping sectors.
		 */
		public boolean withinSector(ARGeoObject geoObject) {
			double angle = geoObject.getInclinationToObserver(observer);
			final boolean result;
			if (endAngle >360.0 ) {
				// the sector wraps around 360deg
				result = ((angle >= startAngle) || ((angle <= endAngle-360.0)));
			}
			else if (startAngle < 0.0) {
				// the sector wraps around 0deg
				result = ((angle >= startAngle+360.0) || (angle <= endAngle));
			}
			else {
				result = ((angle <= endAngle) && (angle >= startAngle));
			}
			return result;
		}
	}
	
	private final static String	TAG	= "RingSegmentFilter";

	private static final int SECTOR_SPAN = 60;
	private static final int SECTOR_STEP = 30;
	/**
	 * A new segment is started once a segment holds more than this number of POIs
	 */
	private static final int MIN_SEGMENT_SIZE = 5;
	private List<ARGeoObject>	pois;
	/**
	 * Reference to the active sector
	 */
	private Sector activeSector;
	/**
	 * Reference to the active segment in the active sector
	 */
	private RingSegment activeSegment;

	Observer	observer;
	double	heading;
	double distance;
	double	maxPoiDistance;
	private ARGeoObject focusedPoi;
	private List<Sector> sectors;
	/**
	 * Listener for segment changed updates
	 */
	private SegmentsChangedListener segmentsChangedListener;
	/**
	 * Store the previous segment
	 */
	private RingSegment previousSegment ;

	@Override
	public void clear() {

	}

	/**
	 * Ignores its argument and returns the active segment's own list, not a copy.
	 */
	@Override
	public List<ARGeoObject> filter(List<ARGeoObject> pois) {
		
		// return only the pois in the active sector/segment
		final List<ARGeoObject> result;
		if (activeSegment != null) {
			result = activeSegment.pois;
			
		}
		else {
			result = new ArrayList<ARGeoObject>();
		}
				
		return result;
	}

	/**
	 * Returns -1 when activeSegment is not in the heading's sector, for example after setPois
	 * rebuilt the sectors.
	 */
	@Override
	public int getActiveSegment() {
		return getSectorForHeading().segments.indexOf(activeSegment);
	}

	@Override
	public float getDistance() {
		return activeSegment.minDistance;
	}

	/**
	 * Example: segment maxima 800, 2100 and 5000 give [0, 800, 2100, 5000]. Needs activeSector set
	 * by setHeading.
	 */
	@Override
	public double[] getDistances() {
		// list of distances, starting with 0 followed by the max distance of each segment
		final double[] result = new double[activeSector.segments.size() + 1];
		result[0] = 0.0;
		// fill in the remaining values in the array
		for ( int i =1; i < result.length;i++) {
			result[i] = activeSector.segments.get(i-1).maxDistance;
		}
		return result;
		
	}

	@Override
	public double getHeading() {
		return heading;
	}

	@Override
	public double getMaxAlpha() {
		Sector sector = getSectorForHeading();
		return sector.endAngle;
	}

	@Override
	public double getMaxDistance() {
		return activeSegment.maxDistance;
	}

	@Override
	public double getMaxDistance(int segment) {
		return ((RingSegment) activeSector.getSegments().get(segment)).maxDistance;
	}

	@Override
	public double getMinAlpha() {
		Sector sector = getSectorForHeading();
		return sector.startAngle;
	}

	@Override
	public double getMinDistance() {
		return activeSegment.minDistance;
	}

	@Override
	public double getMinDistance(int segment) {
		return ((RingSegment) activeSector.getSegments().get(segment)).minDistance;
	}

	@Override
	public double getNearestPoiDistance() {
		return 0;
	}

	@Override
	public int getNumSegments() {
		
		return getSectorForHeading().segments.size();
	}

	/**
	 * Uses the heading's sector rather than activeSector, and may shift distance through
	 * getActiveSegment's fallback.
	 */
	@Override
	public List<ARGeoObject> getVisiblePois() {
		return getSectorForHeading().getActiveSegment().pois;
	}

	/**
	 * Compares by identity, not equals.
	 */
	@Override
	public boolean isFocused(ARGeoObject poi) {
		return poi == focusedPoi;
	}

	@Override
	public boolean isVisible(ARGeoObject poi) {
		return activeSegment != null && activeSegment.isInRing(poi);
	}
	
	/**
	 * Function to use Modulo (reminder) of a division
	 * @param a is the dividend
	 * @param n is the divisor
	 * @return the remainder
	 */
	public int mod(int a, int n) {
		// Unlike %, this always gives 0..n-1 for positive n, e.g. mod(-1, 12) = 11.
		return ((a % n) + n) % n;
	}

	@Override
	public void setActiveSegment(int segment) {
		// Indices past the end are clamped to the last segment. The segment is then selected
		// indirectly, by moving distance to its midpoint.
		if (segment >= this.getSectorForHeading().segments.size()) {
			segment = this.getSectorForHeading().segments.size()-1;
		}
		RingSegment seg =	getSectorForHeading().segments.get(segment);
		float minDist = seg.minDistance;
		setDistance( (seg.maxDistance+minDist)/2.0F);
	}

	@Override
	public void setDistance(double distance) {
		// Before setHeading has chosen a sector, only the distance is stored.
		this.distance = distance;
		// changing the distance has impact on the active segment:
		if (activeSector != null) {
			activeSegment = activeSector.getActiveSegment();			
		}
	}
	/* (non-Javadoc)
	 * @see at.velrelia.ar.filter.PoiFilter#setHeading(double)
	 */
	@Override
	public void setHeading(double heading) {
		// Needs setPois first so that sectors exist. The listener is notified only when the sector
		// changes.
		this.heading = MathUtils.clampAngle(heading);
		// the sector changes when changing the heading
		Sector sector = getSectorForHeading();
		if (sector != activeSector) {
			activeSector = sector;
			activeSegment = activeSector.getActiveSegment();
			if (segmentsChangedListener != null) {
				// notify the listener
				segmentsChangedListener.segmentsChanged(activeSector.segments.size(), getActiveSegment(), true);
			}

		}
		// Change the heading doesn't change the active segment
		// Focus goes to the POI whose inclination is closest to the heading. An empty segment
		// leaves focusedPoi null.
		focusedPoi = findNearestPoi(activeSegment);
	}
	private ARGeoObject findNearestPoi(RingSegment segment) {
		double angleFromcenter = Double.MAX_VALUE;
		ARGeoObject focused = null;
		for (ARGeoObject item : segment.pois) {
			double currentAngle = Math.abs(item.getInclinationToObserver(observer)-heading) % 360.0;
			currentAngle = Math.min(currentAngle, 360.0 - currentAngle);
			if (currentAngle < angleFromcenter) {
				angleFromcenter  = currentAngle;
				focused = item;
			}
		}
		return focused;
	}
	
	/**
	 * Create and initialize a number of {@link Sector} elements, a number of 12 basic sectors.
	 * <br/>
	 * Each {@link Sector} spans 60deg and starts 30deg after the previous one.
	 * @param pois 
	 * @return the created sectors
	 */
	private List<Sector> createSectors(List<ARGeoObject> pois) {
		List<Sector> sectors = new ArrayList<RingSegmentFilter.Sector>();
		maxPoiDistance = Double.MIN_VALUE;
		for ( int i = -1; i<11; i++) {
			// creating sectors starting from -30 deg .. 300deg
			sectors.add(new Sector(i * SECTOR_STEP, i * SECTOR_STEP + SECTOR_SPAN));
		} 

		for (ARGeoObject geoObject : pois ) {
			double distance = geoObject.getDistanceToObserver(observer.positionInVector());
			
			if (distance > maxPoiDistance)
				maxPoiDistance = distance;
			// Add the POI to the corresponding sector
			for ( Sector sector : sectors) {
				if (sector.withinSector(geoObject)) {
					sector.add(geoObject);
				}
			}
		}
		// now create the segments per sector
		for (Sector sector : sectors) {
			Log.v(TAG, "Creating segments for :"+sector.startAngle +" / "+sector.endAngle);
			sector.buildSegments();
		}
		for (Sector sector : sectors) {
			Log.i(TAG, "Segments per sector: "+sector.segments.size());
			
		}
		return sectors;
	}

	/**
	 * Create and initialize a number of {@link Sector} elements, a number of 12 basic sectors,
	 * from the stored POIs.
	 * <br/>
	 * Each {@link Sector} spans 60deg and starts 30deg after the previous one.
	 */
	private void updateSectors() {
		List<ARGeoObject> pois = this.pois;
		List<Sector> sectors = new ArrayList<RingSegmentFilter.Sector>();
		// Double.MIN_VALUE is the smallest positive double, so any real POI distance replaces it.
		maxPoiDistance = Double.MIN_VALUE;
		// i = -1..10 gives 12 sectors starting at -30, 0, ..., 300, each 60 wide. Every angle
		// therefore falls in two sectors, and list index k starts at (k-1)*30.
		for ( int i = -1; i<11; i++) {
			// creating sectors starting from -30 deg .. 300deg
			sectors.add(new Sector(i * SECTOR_STEP, i * SECTOR_STEP + SECTOR_SPAN));
		} 

		for (ARGeoObject geoObject : pois ) {
			double distance = geoObject.getDistanceToObserver(observer.positionInVector());
			
			if (distance > maxPoiDistance)
				maxPoiDistance = distance;
			// Add the POI to the corresponding sector
			for ( Sector sector : sectors) {
				// A POI is added to every sector containing it, so it normally appears in two.
				if (sector.withinSector(geoObject)) {
					sector.add(geoObject);
				}
			}
		}
		// now create the segments per sector
		for (Sector sector : sectors) {
			Log.v(TAG, "Creating segments for :"+sector.startAngle +" / "+sector.endAngle);
			sector.buildSegments();
		}
		for (Sector sector : sectors) {
			Log.i(TAG, "Segments per sector: "+sector.segments.size());
			
		}
		// activeSector and activeSegment still point into the old sectors until the next
		// setHeading, whose identity check then always sees a new sector.
		this.sectors = sectors;
	}

	
	/**
	 * Determine the active sector based on the current heading
	 * @return
	 */
	private Sector getSectorForHeading() {
		// compute the index
		int index = (int) Math.round(heading / (SECTOR_STEP));
		// wrap the index into the number of sectors
		index = mod(index, (int) Math.round(360.0/SECTOR_STEP));
		// and the sector based on the index
		Sector sector = sectors.get(index);
		// Index k is centred on k*30: heading 100 rounds to 3 and selects 60..120, while heading
		// 350 rounds to 12, wraps to 0 and selects -30..30.
		return sector;
		
	}

	/**
	 * Method to define the {@link Observer} instance for the Filter
	 */
	@Override
	public void setObserver(Observer observer) {
		this.observer = observer;

	}

	@Override
	public void setPois(List<ARGeoObject> pois) {
		// store all pois
		this.pois = pois;
		// The list is kept by reference. A null list leaves the previous sectors in place, and
		// setObserver must come first.
		if (pois != null) {
			// Create all segments
			updateSectors();

		}
		
	}

	@Override
	public void setSegmentsChangedListener(
			SegmentsChangedListener segmentsChangedListener) {
		this.segmentsChangedListener = segmentsChangedListener;
		
	}

}
