/*
 * Sorts a list of points of interest by distance from an observer and groups them into rings of up
 * to 40 points each. One ring is active, and its points are returned as visible. filter rebuilds
 * the rings only when the observer differs from the position recorded by setObserver, or when the
 * incoming list looks different from the stored one; otherwise it returns the active ring's
 * points. An observer must be set before filter or setPois, because ring building sorts and
 * measures against it. No ring is active until setActiveSegment or setDistance is called, and
 * until then the visible list is empty.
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

public class RingSegmentFilter2 implements SegmentedPoiFilter {

    private Observer observer;

    // Guard-values used to determine if the observer has moved
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;
    private double lastHeight = Double.NaN;

    private double maxDistance; // Updated in updateRings
    private int ringCount; // Updated in updateRings

    private List<ARGeoObject> pois;
    /**
     * Distance span per ring if the range were split evenly (maxDistance / ringCount); the rings
     * themselves are split by point count, so this value is only stored and logged.
     */
    private double ringSize; // Updated in updateRings
    private List<Ring> rings;
    /**
     * activeSegment is the index of activeRing within rings; setActiveSegment and setDistance
     * always set both together.
     */
    private Ring activeRing;
    private int activeSegment;
    private double heading;

    private static final int MAX_OBJECTS_PER_RING = 40;

    private static final String TAG = "RingSegmentFilter";

    /**
     * A distance band from min to max plus the points assigned to it; isInRing goes by the stored
     * list, not the band, so a point exactly at max still counts as in the ring.
     */
    public static class Ring {
        double min;
        double max;

        public Ring(double min, double max) {
            super();
            this.min = min;
            this.max = max;
        }

        ArrayList<ARGeoObject> pois = new ArrayList<ARGeoObject>();

        public void add(ARGeoObject current) {
            pois.add(current);
        }

        public boolean isInRing(ARGeoObject go) {
            return pois.contains(go);
        }

        /**
         * Half-open test: a band whose min equals its max, such as a freshly created ring,
         * contains no distance at all.
         */
        public boolean within(double val) {
            return val >= min && val < max;
        }
    }

    @Override
    public void setHeading(double heading) {
        this.heading = MathUtils.clampAngle(heading);
    }

    @Override
    public void clear() {
    }

    /**
     * Lists count as the same when their sizes match and their first elements are the same object.
     * An empty second list always counts as different, which forces a rebuild. Reordering that
     * keeps the first element, or replacing later elements, is not detected.
     */
    private static boolean isSamePoiList(List<ARGeoObject> first,
            List<ARGeoObject> second) {
        // Simplified comparison based on size and first entry (suppose very
        // rapid sorting / filtering is not happening)
        return !(first.size() != second.size() || second.size() == 0 || second
                .get(0) != first.get(0));
    }

    /**
     * Returns the first ring whose band holds the distance, otherwise the last index; rings must
     * already exist.
     */
    private int findRingIndex(double distance) {
        for (int i = 0; i < rings.size(); i++)
            if (rings.get(i).within(distance))
                return i;
        return rings.size() - 1;
    }

    /**
     * Any exact difference from the height, latitude or longitude captured in setObserver counts
     * as movement.
     */
    private boolean hasObserverMoved() {
        return lastHeight != observer.getHeight()
                || lastLatitude != observer.getLattitude()
                || lastLongitude != observer.getLongitude();
    }

    /**
     * Does the same grouping as updateRings, including sorting the passed list in place, but
     * returns the rings without storing them or touching the active ring.
     */
    private List<Ring> buildRings(List<ARGeoObject> list) {

        Collections.sort(list, new DistanceComparator(observer));

        double currentDistance = 0.0;
        double[] observerPos = observer.positionInVector();

        double minDistance = 0;

        int numObjects = list.size();
        maxDistance = numObjects > 0 ? list.get(numObjects - 1).getDistanceToObserver(
                observerPos) : 0;

        Log.i(TAG, "Max Distance: " + maxDistance);
        ringCount = (numObjects / MAX_OBJECTS_PER_RING) + 1;
        ringSize = maxDistance / ringCount;
        Log.i(TAG, "Ring Size: " + ringSize);
        ArrayList<Ring> result = new ArrayList<Ring>();
        Ring currentRing;
        // Initial circle around the observers current position
        currentRing = new Ring(minDistance, minDistance);

        result.add(currentRing);

        for (int i = 0; i < list.size(); i++) {
            ARGeoObject current = list.get(i);
            currentDistance = current
                    .getDistanceToObserver(observer.positionInVector());

            currentRing.max = currentDistance;

            if (currentRing.pois.size() >= MAX_OBJECTS_PER_RING) {
                currentRing = new Ring(currentDistance, currentDistance);
                result.add(currentRing);

            }
            currentRing.add(current);
        }

        for (int i = 0; i < result.size(); i++) {
            Log.i(TAG,
                    "Objects in Ring (" + i + "): "
                            + result.get(i).pois.size());
        }

        return result;
    }

    private void updateRings() {

        List<ARGeoObject> list = pois;
        Collections.sort(list, new DistanceComparator(observer));

        double currentDistance = 0.0;
        double[] observerPos = observer.positionInVector();

        double minDistance = 0;

        int numObjects = list.size();
        // After sorting, the last entry is the farthest one. An empty list gives 0.
        maxDistance = numObjects > 0 ? list.get(numObjects - 1).getDistanceToObserver(
                observerPos) : 0;

        Log.i(TAG, "Max Distance: " + maxDistance);
        // For 85 points this gives 85 / 40 + 1 = 3, the same number of rings the loop below
        // creates for that count.
        ringCount = (numObjects / MAX_OBJECTS_PER_RING) + 1;
        ringSize = maxDistance / ringCount;
        Log.i(TAG, "Ring Size: " + ringSize);
        ArrayList<Ring> result = new ArrayList<Ring>();
        Ring currentRing;
        // Initial circle around the observers current position
        currentRing = new Ring(minDistance, minDistance);

        result.add(currentRing);

        for (int i = 0; i < list.size(); i++) {
            ARGeoObject current = list.get(i);
            currentDistance = current
                    .getDistanceToObserver(observer.positionInVector());

            // Each point stretches the current ring's max before the fullness check. So when a
            // ring is full, its max becomes the distance of the next ring's first point, and the
            // next ring starts at that same distance. With 85 sorted points, ring 0 spans 0 to
            // d40, ring 1 spans d40 to d80, and ring 2 spans d80 to d84.
            currentRing.max = currentDistance;

            // A new ring starts only when the current one already holds 40, so every ring but the
            // last has exactly 40 points.
            if (currentRing.pois.size() >= MAX_OBJECTS_PER_RING) {
                currentRing = new Ring(currentDistance, currentDistance);
                result.add(currentRing);

            }
            currentRing.add(current);

        }

        for (int i = 0; i < result.size(); i++) {
            Log.i(TAG,
                    "Objects in Ring (" + i + "): "
                            + result.get(i).pois.size());
        }
         rings = result;
        // Re-applies the previous index so activeRing points at the matching ring in the new list,
        // clamped if there are now fewer rings; if nothing was active, nothing is selected.
        if (activeRing != null)
            setActiveSegment(activeSegment);
    }

    @Override
    public List<ARGeoObject> filter(List<ARGeoObject> list) {
        // A null stored list always forces a rebuild. The incoming list itself becomes the stored
        // list and is sorted in place by updateRings, whereas setPois copies it first.
        boolean needsRecalc = hasObserverMoved()
                || !(pois != null && isSamePoiList(pois, list));

        if (!needsRecalc)
            return getVisiblePois();
        Log.i(TAG, "Creating new sector " + list.size());
        pois = list;
        updateRings();
        return getVisiblePois();

    }

    @Override
    public int getActiveSegment() {
        return activeSegment;
    }

    @Override
    public float getDistance() {
        // Midpoint of the active band: a ring from 120 to 480 gives 300. An active ring is
        // required.
        return (float) ((activeRing.max + activeRing.min) / 2.0);
    }

    @Override
    public double[] getDistances() {
        // Ring boundaries, starting at 0 and followed by each ring's max: rings ending at 120, 480
        // and 900 give {0, 120, 480, 900}. Before any rings exist, {0, 0} is returned.
        if (rings != null) {
            double[] distances = new double[rings.size() + 1];
            distances[0] = 0;
            for (int i = 1; i < distances.length; i++) {
                distances[i] = rings.get(i - 1).max;
            }
            return distances;
        } else {
            return new double[] { 0, 0 };
        }
    }

    @Override
    public double getHeading() {
        return heading;
    }

    /**
     * Fixed angular limits; the heading plays no part in which points this filter reports as
     * visible.
     */
    @Override
    public double getMaxAlpha() {
        return 0;
    }

    @Override
    public double getMaxDistance() {
        // TODO fix to maxDistance of active ring segment
        return activeRing != null ? activeRing.max : 0;
    }

    @Override
    public double getMaxDistance(int i) {
        // Needs built rings and a valid index; unlike setActiveSegment, there is no clamping here.
        return rings.get(i).max;
    }

    @Override
    public double getMinAlpha() {
        return 360.0;
    }

    @Override
    public double getMinDistance() {
        return activeRing != null ? activeRing.min : 0;
    }

    @Override
    public double getMinDistance(int i) {
        return rings.get(i).min;
    }

    @Override
    public double getNearestPoiDistance() {
        return 0;
    }

    @Override
    public int getNumSegments() {

        return rings == null ? 0 : rings.size();
    }

    @Override
    public List<ARGeoObject> getVisiblePois() {
        // Returns the active ring's own list rather than a new one.
        return activeRing != null ? activeRing.pois : new ArrayList<ARGeoObject>();
    }

    @Override
    public boolean isFocused(ARGeoObject go) {
        return false;
    }

    @Override
    public boolean isVisible(ARGeoObject go) {

        return activeRing != null ? activeRing.isInRing(go) : false;
    }

    @Override
    public void setActiveSegment(int i) {
        // Indexes past the end select the outermost ring; rings must already have been built.
        activeSegment = i >= rings.size() ? rings.size() - 1 : i;
        activeRing = rings.get(activeSegment);
    }

    @Override
    public void setDistance(double distance) {
        if (rings != null) {
            int index=0;
            for (; index < rings.size(); index++) {
                // Bands are contiguous from 0, so only distances below 0 or at or beyond the last
                // max fall through the loop.
                if (rings.get(index).within(distance))
                    break;
            }
            // Distances beyond the last ring select the outermost ring
            if (index >= rings.size())
                index = rings.size() - 1;
            activeSegment = index;
            activeRing = rings.get(activeSegment);
        }
       
    }

    @Override
    public void setObserver(Observer observer) {
        // The values captured here are the reference that hasObserverMoved compares against on
        // every filter call.
        this.observer = observer;
        // Set last values to current observer values
        lastHeight = observer.getHeight();
        lastLatitude = observer.getLattitude();
        lastLongitude = observer.getLongitude();

    }

    @Override
    public void setPois(List<ARGeoObject> pois) {
        // The copy keeps the sort in updateRings from reordering the caller's list. An empty list
        // builds one empty ring.
        this.pois = pois != null ? new ArrayList<ARGeoObject>(pois) : null;
        if (pois != null) {
            updateRings();
        }
    }

    /**
     * The listener is discarded, so this filter never reports segment changes.
     */
    @Override
    public void setSegmentsChangedListener(
            SegmentsChangedListener segmentsChangedListener) {
    }

}
