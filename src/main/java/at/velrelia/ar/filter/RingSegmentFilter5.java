/*
 * Keeps the pois that lie in an angular sector of sectorWidth degrees around the heading and
 * splits them, sorted by distance, into ring segments of at most maxElementsInSegment pois each.
 * filter() rebuilds the sector through createSegments and Sector.buildSegments when the observer
 * moved, when the poi list looks different, or after setHeading dropped the pois on a large turn;
 * otherwise it returns the cached visible pois. The visible pois are those of currentSegment plus
 * those of previousSegment that still lie inside the rebuilt sector. setActiveSegment needs a
 * built sector, while setDistance only stores the value until one exists. Most public methods
 * synchronize on the filter instance.
 */
package at.velrelia.ar.filter;

import android.os.Build;
import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.DistanceComparator;
import at.velrelia.ar.Observer;
import at.velrelia.ar.util.MathUtils;
import at.velrelia.ar.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Filter which divides the pois of a sector around the heading into ring segments by distance.
 */
public class RingSegmentFilter5 implements SegmentedPoiFilter {

    private static final String logTag = "RingSegmentFilter";

    /**
     * One distance band of a sector: objects holds its pois farthest first, min and max bound the
     * band, and nearest is the distance of its closest poi.
     */
    public static class RingSegment {
        ArrayList<ARGeoObject> objects = new ArrayList<ARGeoObject>();
        protected float max;
        protected float min;
        protected float nearest;
        public RingSegment(double minAlpha, double maxAlpha) {

        }

        /**
         * Half-open range: it reaches up to one above max, where the next ring's min starts.
         */
        final boolean containsDistance(double distance) {
            // Example: min 0 and max 150 cover distances from 0 up to but excluding 151, which is
            // where buildSegments starts the next ring.
            return distance >= min && distance < max + 1;
        }

        public boolean isInRing(final ARGeoObject object) {
            // Membership is checked by a linear scan of the segment's list.
            return this.objects.contains(object);
        }

        public void setMax(float max) {
            this.max = max;
        }

        public void setMin(float min) {
            this.min = min;
        }
    }

    /**
     * Angular slice around the heading whose pois are split into ring segments.
     */
    public class Sector {
        private RingSegmentFilter5 owner = RingSegmentFilter5.this;

        /**
         * The Ring Segments contained within this sector.
         */
        ArrayList<RingSegment> segments = new ArrayList<RingSegment>();

        /**
         * Min and max angle of this sector.
         */
        double minAngle;
        double maxAngle;

        /**
         * Pois of this sector, filled by add() and sorted by distance at the start of
         * buildSegments.
         */
        private ArrayList<ARGeoObject> objects = new ArrayList<ARGeoObject>();

        Sector(double minAngle, double maxAngle) {
            this.minAngle = MathUtils.clampAngle(minAngle);
            this.maxAngle = MathUtils.clampAngle(maxAngle);
        }

        /**
         * Sorts the pois by distance and cuts them into segments of at most maxElementsInSegment
         * pois. The cuts are aligned so that the first poi at or beyond currentDistance starts a
         * segment, and that segment becomes the active one. Example with 20 pois, 7 per segment
         * and that poi at index 10: the segments hold indices 0-2, 3-9, 10-16 and 17-19, and
         * segment 2 is activated. It appends to segments, so it runs once per Sector.
         */
        final void buildSegments(double currentDistance) {
            Collections.sort(objects, new DistanceComparator(owner.observer));
            //Defines which element is at the given distance from the center

            if (objects.size() != 0) {
                Log.i("RingSegmentFilter5", "Calculating segments " + objects.get(objects.size() - 1).getDistanceToObserver(owner.observer.positionInVector()));
            }
            int numElements = objects.size();
            int index = 0;
            // Lists that fit into one segment keep index 0, so they yield segments starting at the
            // nearest poi.
            if (numElements > owner.getMaxElementsInSegment()) {
                for (; index < numElements; index++) {
                    float objDist = objects.get(index).getDistanceToObserver(owner.observer.positionInVector());
                    if (objDist >= currentDistance) {
                        break;
                    }
                }
                //No element reaches the distance: start with the first one
                if (index == numElements) {
                    index = 0;
                }
            }
            Log.i("RingSegmentFilter5", "index min element: " +index+" / " + numElements);

            //Calculate the number of segments required to show all objects
            int numSegments = (int)((int)Math.ceil((double)index / owner.getMaxElementsInSegment()) +
                              Math.ceil((double)(numElements - index) / owner.getMaxElementsInSegment()));


            int startIt = 0;
            // The first segment takes the remainder, so the later cuts land on index: 10 % 7 = 3.
            // A remainder of 0, including index 0, means a full first segment.
            int endIt = index % owner.getMaxElementsInSegment();
            endIt = endIt == 0 ? owner.getMaxElementsInSegment() : endIt;

            // Lower bound for the next segment; the first one starts at 0.
            float minDist = 0;
            Log.i("RingSegmentFilter5", "Num Segments: " + numSegments);

            int targetSegment = 0;
            for (int i = 0; i < numSegments; i++) {
                RingSegment newSegment = new RingSegment(minAngle, maxAngle);
                //Add elements to this segment
                for (int it = startIt; it < endIt && it < numElements; it++) {
                    ARGeoObject obj = objects.get(it);
                    // Inserting at the front leaves each segment's list ordered farthest first.
                    newSegment.objects.add(0, obj);
                    float objDist = obj.getDistanceToObserver(owner.observer.positionInVector());

                    if (it == startIt) {
                        newSegment.min = minDist;
                        newSegment.nearest = objDist;
                    }

                    // The last poi of a segment sets its max, and the next segment begins one unit
                    // beyond it, matching the max + 1 bound in containsDistance.
                    if (it == endIt - 1 || it == numElements - 1) {
                        newSegment.max = objDist;
                        minDist = objDist + 1;
                    }

                    // Only the segment whose slice passes through index is marked; with index 0
                    // this is segment 0.
                    if (it == index) {
                        targetSegment = i;
                    }
                }
                segments.add(newSegment);

                // After the first, shorter segment, each further segment takes a full slice; the
                // numElements bound in the inner loop trims the last one.
                startIt = endIt;
                endIt = startIt + owner.getMaxElementsInSegment();
            }
            // Without pois, one segment spans from the current distance to the farthest poi
            // distance, so segments is never empty afterwards.
            if (segments.size() == 0) {
                RingSegment newSegment = new RingSegment(minAngle, maxAngle);
                newSegment.min = (float)owner.distance;
                newSegment.max = (float)owner.farthestDistance;
                segments.add(newSegment);
            }
            // The outermost segment reaches out to the farthest poi of the whole list, which may
            // lie outside the sector.
            segments.get(segments.size() - 1).max = (float)owner.farthestDistance;

            //Update Activesegment in parent-class
            RingSegment active = owner.previousSegment;
            owner.setActiveSegment(targetSegment);
            owner.previousSegment = active;
            owner.refreshVisiblePois(true);
        }

        public void add(ARGeoObject object) {
            this.objects.add(object);
        }

        /**
         * Returns the first segment whose range contains owner.distance, or the last segment if
         * none does. It needs at least one segment, which buildSegments guarantees.
         */
        public RingSegment getActiveSegment() {
            RingSegment result = segments.get(0);
            for (int i = 0; i < segments.size(); i++) {
                result = segments.get(i);
                if (result.containsDistance(owner.distance)) {
                    Log.d(
                            logTag, "Current segment: " + minAngle + " / " + maxAngle + " /" +
                            result.min + " / " + result.max + " - " +
                            //current heading / distance
                            owner.heading + " / " + owner.distance);
                    return result;
                }
            }
            Log.d(logTag, "Current segment: " + minAngle + " / " + maxAngle + " /" +
                  result.min + " / " + result.max + " - " +
                  owner.heading + " / " + owner.distance);
            return result;

        }

        public ArrayList<RingSegment> getSegments() {
            return this.segments;
        }

        /**
         * Compares the clamped inclination with the sector bounds. When maxAngle is below
         * minAngle, the sector spans the 360/0 wrap, and the two branches accept angles on either
         * side of it.
         */
        public boolean withinSector(final ARGeoObject object) {
            double objRot = MathUtils.clampAngle(object.getInclinationToObserver(owner.observer));
            if (maxAngle >= minAngle) {
                return objRot <= maxAngle && objRot >= minAngle;
            } else if (objRot >= minAngle) {
                return objRot <= maxAngle + 360;
            } else if (objRot <= minAngle) {
                return objRot <= maxAngle;
            }
            return false;
        }

    }

    /**
     * The last known height of the observer. Used to determine if the height has changed
     */
    private double lastHeight = Double.NaN;

    /**
     * Together with lastHeight, this is the observer position recorded by setObserver; filter()
     * compares the observer against it to decide on a rebuild.
     */
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;

    /**
     * heading is stored after clampAngle. distance picks the active ring, and setActiveSegment
     * overwrites it with the chosen ring's min.
     */
    private double heading;
    private double distance;

    /**
     * Heading the current sector was centred on; setHeading measures turns against it.
     */
    private double lastHeading;

    /**
     * currentSegment is the active ring. previousSegment is the ring that was active before a
     * large turn, and it is kept through the rebuild until setActiveSegment is called from outside
     * or clear resets it.
     */
    private RingSegment currentSegment;
    private RingSegment previousSegment;

    /**
     * Visible poi closest to the heading, as chosen by findFocusedObject.
     */
    private ARGeoObject focusedObject;
    private static int headingThreshold;
    private static int sectorWidth;

    /**
     * The pois the current sector was built from.
     */
    private List<ARGeoObject> pois;

    /**
     * The observer to which the segments are related to.
     */
    private Observer observer;
    private Sector sector;

    /**
     * Segment capacity; the constructor lowers it to 5 on weak devices.
     */
    private int maxElementsInSegment = 7;
    /**
     * Distance of the farthest poi passed to the last createSegments call, used as the outer bound
     * of the last segment.
     */
    private double farthestDistance;

    /**
     * The listener which is informed when segments were changed.
     */
    private SegmentedPoiFilter.SegmentsChangedListener segmentsChangedListener;

    static {
        // sectorWidth / 2 is integer division, so the sector spans heading - 60 to heading + 60.
        // Weak devices only get a larger turn threshold of 40 degrees.
        sectorWidth = 120;
        headingThreshold = 30;
        if (Utils.isWeakDevice(Build.MODEL)) {
            headingThreshold = 40;
            sectorWidth = 120;
        }
    }
    public RingSegmentFilter5() {
        if (Utils.isWeakDevice(Build.MODEL)) {
            setMaxElementsInSegment(5);
        }
    }

    /**
     * For speed reasons, the visible pois are cached.
     */
    private ArrayList<ARGeoObject> cachedVisiblePois = null;


    /**
     * Helper which divides the poilist into segments.
     * @param pois Points of interest
     * @return An empty list
     */
    private List<Sector> createSegments(List<ARGeoObject> pois,
                                        double rotStart, double rotEnd,
                                        double preferredRing) {
        List<Sector> retVal = new ArrayList<Sector>();
        // Double.MIN_VALUE is the smallest positive double, so an empty list leaves
        // farthestDistance just above zero.
        farthestDistance = Double.MIN_VALUE;
        Sector curSector = new Sector(rotStart, rotEnd);
        // The farthest distance is taken over every poi, while only the pois inside the sector are
        // added to it.
        for (ARGeoObject obj : pois) {
            float objDist = (float)obj.getDistanceToObserver(observer.positionInVector());
            if (objDist > farthestDistance) {
                farthestDistance = objDist;
            }
            if (curSector.withinSector(obj)) {
                curSector.add(obj);
            }
        }

        Log.v(logTag, "Creating segments for :" + curSector.minAngle + " / " + curSector.maxAngle + " with " +preferredRing);

        sector = curSector;
        // The first poi at or beyond preferredRing starts the active segment.
        sector.buildSegments(preferredRing);
        Log.v(logTag, "Number of segments for sector:" + curSector.segments.size());

        // The listener receives the new segment count and the index of currentSegment as set
        // during buildSegments.
        if (segmentsChangedListener != null) {
            segmentsChangedListener.segmentsChanged(
                    sector.segments.size(), getActiveSegment(), true);
        }
        return retVal;
    }

    /**
     * Refreshes the local list from visible pois from the active segments
     */
    private List<ARGeoObject> refreshVisiblePois(boolean refresh) {
        // Dropping the cache forces getVisiblePois to recompute from the segments.
        if (refresh) {
            cachedVisiblePois = null;
        }
        return getVisiblePois();
    }


    /**
     * Same test as the inline check in filter(), against the position recorded by setObserver.
     */
    private boolean observerMoved() {
        return
            //Height of the Observer
            lastHeight != observer.getHeight() ||
            //Latitude
            lastLatitude != observer.getLattitude() ||
            //Longitude
            lastLongitude != observer.getLongitude();
    }

    /**
     * Treats the lists as equal when both have the same nonzero size and the same first element by
     * identity. Later elements are not compared, and an empty list never counts as the same.
     */
    private static boolean hasSamePois(List<ARGeoObject> source, List<ARGeoObject> target) {
        return source.size() == target.size() &&
                   target.size() != 0 && target.get(0) == source.get(0);
    }

    private Sector getSector() {
        return sector;
    }

    /**
     * Invalidates internal caches.
     */
    @Override
    public synchronized void clear() {
        // The next getVisiblePois call recomputes from currentSegment alone.
        previousSegment = null;
        cachedVisiblePois = null;
    }

    /**
     * Filters the list of provided pois according to the configuration
     */
    @Override
    public synchronized List<ARGeoObject> filter(List<ARGeoObject> pois) {
        //Check if the observer moved
        boolean objectMoved =
                lastHeight != observer.getHeight() ||
                lastLatitude != observer.getLattitude() ||
                lastLongitude != observer.getLongitude();

        // A rebuild happens when the observer moved, when no pois are kept (also after setHeading
        // dropped them), or when hasSamePois rejects the new list.
        boolean samePois = !objectMoved && this.pois != null &&
                           hasSamePois(this.pois, pois);
        if (!samePois) {
            Log.i(logTag, "Creating new sector " + pois.size());
            this.pois = pois;
            // The sector is centred on the current heading and uses the current distance as the
            // preferred ring.
            createSegments(this.pois,
                           heading - sectorWidth / 2,
                           heading + sectorWidth / 2, distance);
            // Later turns in setHeading are measured from this sector's centre.
            this.lastHeading = heading;
            this.focusedObject = findFocusedObject();
        }
        return getVisiblePois();
    }

    /**
     * Picks the visible poi whose inclination is angularly closest to the heading. The difference
     * is folded into 0-180: inclination 350 and heading 10 give 340, then 360 - 340 = 20. On ties
     * the earlier poi is kept, and with no visible pois the result is null.
     */
    protected synchronized ARGeoObject findFocusedObject() {
        //Smallest distance
        double minDelta = Double.MAX_VALUE;
        ARGeoObject result = null;
        //The visible poi closest to the heading is focused.
        List<ARGeoObject> visiblePois = getVisiblePois();
        for (ARGeoObject obj : visiblePois) {
            double delta = Math.abs(MathUtils.clampAngle(obj.getInclinationToObserver(observer)) - heading);
            if (delta > 180) {
                delta = 360 - delta;
            }
            if (delta < minDelta) {
                minDelta = delta;
                result = obj;
            }
        }
        return result;
    }

    /**
     * Index of currentSegment in the sector. indexOf yields -1 when currentSegment is not among
     * the segments, and 0 is returned before any sector exists.
     */
    @Override
    public int getActiveSegment() {
        //Current segment
        return sector != null ? sector.segments.indexOf(currentSegment) : 0;
    }

    @Override
    public  synchronized float getDistance() {
        return currentSegment != null ? (float)currentSegment.min : 0;
    }

    @Override
    public synchronized double[] getDistances() {
        // Ring boundaries from the inside out: 0 followed by each segment's max, so three segments
        // give four entries. Without a sector the result is {0, 0}.
        double[] result = new double[2];
        if (sector != null) {
            result = new double[sector.segments.size() + 1];
            result[0] = 0;
            for (int i = 1; i < result.length; i++) {
                result[i] = sector.segments.get(i-1).max;
            }
        } else {
            result[0] = 0;
            result[1] = 0;
        }
        return result;
    }

    @Override
    public synchronized double getHeading() {
        return this.heading;
    }

    @Override
    public synchronized double getMaxAlpha() {
        return this.sector != null ? this.sector.maxAngle : 0;
    }

    @Override
    public synchronized double getMaxDistance() {
        return currentSegment != null ? currentSegment.max : 0;
    }

    /**
     * An index past the last segment gives 0; the same holds for getMinDistance(int).
     */
    @Override
    public synchronized double getMaxDistance(int segment) {
        return sector != null && sector.segments.size() > segment ? sector.segments.get(segment).max : 0;
    }

    public synchronized int getMaxElementsInSegment() {
        return maxElementsInSegment;
    }

    @Override
    public synchronized double getMinAlpha() {
        return sector != null ? sector.minAngle : 0;
    }

    @Override
    public synchronized double getMinDistance() {
        return currentSegment != null ? currentSegment.min : 0.0f;
    }

    @Override
    public synchronized double getMinDistance(int segment) {
        return this.sector != null && this.sector.segments.size() > segment ? this.sector.segments.get(segment).min : 0;
    }

    @Override
    public double getNearestPoiDistance() {
        return currentSegment != null ? currentSegment.nearest : 0;
    }

    @Override
    public int getNumSegments() {
        //Number of segments
        return sector != null ? sector.segments.size() : 0;
    }
    @Override
    public synchronized List<ARGeoObject> getVisiblePois() {
        // The cache is reset by refreshVisiblePois(true) and by clear().
        if (cachedVisiblePois != null) {
            return cachedVisiblePois;
        }

        /*Create a hashset of currentSegment / prevSegment*/
        HashSet<ARGeoObject> objects = new HashSet<ARGeoObject>();
        if (currentSegment != null) {
            objects.addAll(currentSegment.objects);

            //Add Objects from previous Segment (if applicable)
            if (previousSegment != null) {
                for (ARGeoObject obj : previousSegment.objects) {
                    // Pois of the earlier ring are kept only where they fall inside the rebuilt
                    // sector.
                    if (sector.withinSector(obj)) {
                        objects.add(obj);
                    }
                }
            }
            cachedVisiblePois = new ArrayList<ARGeoObject>(objects);
        } else if (previousSegment == null) {
            cachedVisiblePois = new ArrayList<ARGeoObject>();
        } else {
            // Without an active ring, the earlier ring's pois are returned without the sector
            // check.
            cachedVisiblePois = new ArrayList<ARGeoObject>(previousSegment.objects);
        }
        return cachedVisiblePois;
    }

    @Override
    public synchronized boolean isFocused(ARGeoObject arGeoObject) {
        // Identity comparison with the poi chosen by findFocusedObject.
        return arGeoObject == focusedObject;
    }

    @Override
    public synchronized boolean isVisible(ARGeoObject arGeoObject) {
        // Returns false whenever there is no active ring. Unlike getVisiblePois, it consults
        // previousSegment without the sector check.
        if (currentSegment != null) {
            if (currentSegment.isInRing(arGeoObject)) {
                return true;
            } else if (previousSegment != null) {
                return previousSegment.isInRing(arGeoObject);
            }
        }
        return false;
    }

    public int mod(final int index, final int modulus) {
        // Non-negative remainder: mod(-1, 5) = ((-1 % 5) + 5) % 5 = 4, where -1 % 5 alone is -1.
        return ((index % modulus) + modulus) % modulus;
    }

    /**
     * Requires a built sector; an index past the end selects the last segment. The chosen
     * segment's min becomes the current distance, previousSegment is dropped and the visible pois
     * are recomputed.
     */
    @Override
    public void setActiveSegment(int index) {
        Log.v("RingSegmentFilter5", "Requesting active segment: " + index);
        //If the requested index is out of bounds, use the last available
        if (index >= sector.segments.size()) {
            index = sector.segments.size() - 1;
        }
        Log.v("RingSegmentFilter5", "Setting active segment: " + index);
        currentSegment = sector.segments.get(index);
        this.distance = currentSegment.min;
        this.previousSegment = null;

        refreshVisiblePois(true);
    }

    /**
     * Sets the distance and selects the matching segment of the current sector (if applicable)
     */
    @Override
    public synchronized void setDistance(double distance) {
        // Before the first sector exists, only the value is stored; filter() later uses it as the
        // preferred ring.
        this.distance = distance;
        if (sector != null) {
            // Selects the ring whose range contains the new distance, or the last ring.
            currentSegment = sector.getActiveSegment();
            refreshVisiblePois(true);
            focusedObject = findFocusedObject();
        }
    }

    /**
     * In case the heading changed, the current segment might also change
     */
    @Override
    public synchronized void setHeading(double heading) {
        this.heading = MathUtils.clampAngle(heading);
        if (pois != null && pois.size() != 0) {
            double segAngle = this.heading;
            // The turn since the sector was built is folded into 0-180. A turn from 350 to 20
            // gives |20 - 350| = 330, then 30, which does not exceed the default threshold of 30.
            double delta = Math.abs(segAngle - lastHeading);
            if (delta > 180) {
                delta = 360 - delta;
            }

            // A larger turn drops pois so the next filter() call rebuilds the sector around the
            // new heading. The active ring is kept as previousSegment so that its pois stay
            // visible across the rebuild.
            if (delta > headingThreshold) {
                Log.i(logTag, "Current distance: " + distance);
                pois = null;
                this.lastHeading = segAngle;
                Log.i(logTag, "Current distance after calc: " + distance);
                previousSegment = currentSegment;
            } else {
                // Within the threshold the sector stays as it is, and only the focus follows the
                // heading.
                focusedObject = findFocusedObject();
            }
        }
    }

    public synchronized void setMaxElementsInSegment(int maxElementsInSegment) {
        this.maxElementsInSegment = maxElementsInSegment;
    }

    @Override
    public synchronized void setObserver(Observer obs) {
        // The recorded position is the baseline for the movement check in filter().
        observer = obs;
        lastHeight = obs.getHeight();
        lastLatitude = obs.getLattitude();
        lastLongitude = obs.getLongitude();
    }

    /**
     * Has no effect; pois reach this filter through filter().
     */
    @Override
    public synchronized void setPois(List<ARGeoObject> pois) {
    }

    /**
     * createSegments calls this listener after each rebuild.
     */
    @Override
    public synchronized void setSegmentsChangedListener(SegmentsChangedListener listener) {
        segmentsChangedListener = listener;
    }
}
