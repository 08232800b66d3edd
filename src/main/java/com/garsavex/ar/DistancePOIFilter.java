/*
 * setPois measures each POI's distance from the last known location. It sorts the distance array
 * and the POI list ascending, so index i refers to the same POI in each, and records an average
 * height. getVisiblePois then walks that list from the farthest end, keeping entries within the
 * radius until the display cap is reached. The min, max and nearest distances are read from the
 * sorted array. Only one segment is exposed, and filter ignores its argument and returns the
 * visible list.
 */
package com.garsavex.ar;

import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARMode;
import at.velrelia.ar.Observer;
import at.velrelia.ar.filter.SegmentedPoiFilter;

import com.garsavex.DataController;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Single-segment filter that keeps POIs within mDistance, measured from the last known device
 * location. The visible list is cached until setDistance or setPois clears it.
 */
public class DistancePOIFilter implements SegmentedPoiFilter {

    private static final String AR_GEO_OBJECT_PROPERTY_DISTANCE = "com.garsavex.ar#distance";

    /**
     * Float.MAX_VALUE means every POI counts as in range until setDistance is called.
     */
    private float mDistance = Float.MAX_VALUE;
    private List<ARGeoObject> mVisiblePOIs;
    private ARMode mARMode;
    private int mMaximumDisplayedPOIs = Integer.MAX_VALUE;
    /**
     * Index of the last entry examined while the visible list was built; getMinDistance reads the
     * sorted distance at this index.
     */
    private int mClosestDisplayedPOIindex = 0;
    private List<ARGeoObject> mPOIs;
    private double mAverageHeight = 0;
    private double[] mDistances;
    private Observer mObserver;

    public DistancePOIFilter(int maxDisplayedPOIs) {
        mDistances = null;
        mObserver = null;
        mVisiblePOIs = null;
        mARMode = ARMode.AR;
        mPOIs = null;
        mMaximumDisplayedPOIs = maxDisplayedPOIs;
    }

    @Override
    public List<ARGeoObject> filter(List<ARGeoObject> pois) {
        return getVisiblePois();
    }


    @Override
    public float getDistance() {
        return mDistance;
    }

    @Override
    public double getMaxAlpha() {
        return 100;
    }

    @Override
    public double getMinAlpha() {
        return 50;
    }

    @Override
    public void clear() {
        Log.i("garsavex","->clear");
    }

    @Override
    public double getNearestPoiDistance() {
        return mDistances != null && mDistances.length > 0 ? mDistances[0] : 0.0;
    }

    @Override
    public List<ARGeoObject> getVisiblePois() {
        return getVisiblePois(mARMode);
    }

    /**
     * Map mode always gets a new empty list. In other modes the cached list is returned and
     * rebuilt only after setDistance or setPois sets it to null.
     */
    public List<ARGeoObject> getVisiblePois(ARMode mode) {
        List<ARGeoObject> currList;
        if (mode == ARMode.map) {
            currList = new ArrayList<>();
        } else {
            if (mVisiblePOIs == null) {
                mVisiblePOIs = new ArrayList<>();

                if (null != mPOIs) {
                    // Walking from the end means that, when the cap is hit, the farthest POIs
                    // within range are the ones kept. Example: distances 50, 120, 300, radius 200,
                    // cap 1: 300 is skipped, 120 is added and the loop stops, leaving the index at
                    // 1.
                    for (int i = mPOIs.size() - 1; i >= 0 && mVisiblePOIs.size() < mMaximumDisplayedPOIs; i--) {

                        // mDistances lines up with mPOIs because setPois fills both.
                        if (mDistances[i] <= mDistance) mVisiblePOIs.add(mPOIs.get(i));

                        mClosestDisplayedPOIindex = i;
                    }
                }
            }
            currList = mVisiblePOIs;
        }
        return currList;
    }

    @Override
    public boolean isFocused(ARGeoObject poi) {
        return false;
    }

    @Override
    public boolean isVisible(ARGeoObject arGeoObject) {
        Location location = new Location();
        location.setLatitude((float) arGeoObject.getLatitude());
        location.setLongitude((float) arGeoObject.getLongitude());
        location.setElevation((int) arGeoObject.getHeight());

        // Builds a model Location with float coordinates and a whole-number elevation, then
        // compares the distance LocationManager reports for it with the radius. The cached
        // distances are not used here.
        return LocationManager.calculateDistance(location) <= mDistance;
    }

    @Override
    public void setObserver(Observer observer) {
        mObserver = observer;
    }

    @Override
    public int getActiveSegment() {
        Log.i("garsavex","getActiveSegment");
        return 0;
    }

    @Override
    public double[] getDistances() {
        return mDistances;
    }

    @Override
    public double getHeading() {
        // Requires setObserver to have been called first.
        return mObserver.getHeading();
    }

    @Override
    public double getMaxDistance() {
        // The farthest distance among all POIs, not just the visible ones.
        return mDistances != null && mDistances.length > 0 ? mDistances[mDistances.length - 1] : 0;
    }

    @Override
    public double getMaxDistance(int segment) {
        return getMaxDistance();
    }

    @Override
    public double getMinDistance() {
        // Depends on the index left by the last rebuild of the visible list.
        return mDistances != null && mDistances.length > 0 ? mDistances[mClosestDisplayedPOIindex] : 0;
    }

    @Override
    public double getMinDistance(int segment) {
        return getMinDistance();
    }

    @Override
    public int getNumSegments() {
        return 1;
    }

    @Override
    public void setActiveSegment(int segment) {
    }

    @Override
    public void setDistance(double distance) {
        // Clearing the cache makes the next getVisiblePois rebuild with the new radius.
        mVisiblePOIs = null;
        mDistance = (float) distance;
    }

    @Override
    public void setHeading(double heading) {
    }

    @Override
    public void setPois(List<ARGeoObject> pois) {
        mPOIs = pois;

        android.location.Location lastKnownLocation = DataController.getInstance().getLocationManager().getLastKnownLocation(null);

        // pois must not be null. Each distance is also stored on its object under the distance
        // property.
        mDistances = new double[pois.size()];
        // Heights of 0 count as unknown and are left out of the average, e.g. heights 0, 30 and 50
        // average to 40.
        double sumHeights = 0;int validHeights = 0;
        for(int i = 0; i < pois.size(); ++i) {
            ARGeoObject arGeoObject = pois.get(i);
            mDistances[i] = calcDistance(lastKnownLocation, arGeoObject);

            arGeoObject.setProperty(AR_GEO_OBJECT_PROPERTY_DISTANCE, mDistances[i]);
            // calc average height
            if(arGeoObject.getHeight() != 0) {
                sumHeights += arGeoObject.getHeight();
                ++validHeights;
            }
        }

        // save average height
        mAverageHeight = validHeights > 0 ? sumHeights / validHeights : 0;

        // Sorting the array apart from the list works because both use the same distance function.
        // After the comparator below sorts the caller's list in place, index i refers to the same
        // POI in both.
        Arrays.sort(mDistances);

        Collections.sort(pois, new Comparator<ARGeoObject>() {
            @Override
            public int compare(ARGeoObject object1, ARGeoObject object2) {
                // Distances are recomputed on each comparison rather than read back from the
                // property.
                Float dist1 = calcDistance(lastKnownLocation, object1);
                Float dist2 = calcDistance(lastKnownLocation, object2);

                return dist1.compareTo(dist2);
            }
        });
        mVisiblePOIs = null;
    }

    public List<ARGeoObject> getPois() {
        return mPOIs;
    }

    private float calcDistance(android.location.Location lastKnownLocation, ARGeoObject arGeoObject) {
        return LocationManager.calculateDistance(lastKnownLocation,
                arGeoObject.getLongitude(),
                arGeoObject.getLatitude(),
                (int) arGeoObject.getHeight());
    }

    @Override
    public void setSegmentsChangedListener(SegmentsChangedListener listener) {
    }

    public ARMode getARMode() {
        return mARMode;
    }

    public void setARMode(ARMode mARMode) {
        this.mARMode = mARMode;
    }

    public double getAverageHeight() {
        return mAverageHeight;
    }

    public int getMaximumDisplayedPOIs() {
        return mMaximumDisplayedPOIs;
    }

    public void setMaximumDisplayedPOIs(int mMaximumDisplayedPOIs) {
        this.mMaximumDisplayedPOIs = mMaximumDisplayedPOIs;
    }
}
