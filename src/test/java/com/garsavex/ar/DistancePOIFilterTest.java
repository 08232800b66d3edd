/*
 * Checks DistancePOIFilter against a row of POIs laid out due north of a hosted device position.
 * setPois yields the nearest and farthest distances, and setDistance sets the sight range.
 * getVisiblePois then returns at most the displayed-POI cap, keeping the farthest POIs in range.
 */
package com.garsavex.ar;

import static org.junit.Assert.assertEquals;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARObjectFactory;

import com.garsavex.activities.AugmentedRealityActivity;
import com.garsavex.location.LocationManagerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistancePOIFilterTest {

    private static final double METERS_PER_DEGREE_LAT = 111195;

    @After
    public void tearDown() {
        // Clears the hosted position after each test so the next one starts without a last known
        // location.
        LocationManagerTest.dropFix();
    }

    @Test
    public void keepsTheFarthestPoisWithinTheLineOfSightUpToTheCap() {
        LocationManagerTest.hostFix(54.3120, 11.8450);
        // 25 POIs due north of the device, 100 m apart: 100 m .. 2500 m
        List<ARGeoObject> pois = new ArrayList<ARGeoObject>();
        for (int i = 25; i >= 1; i--) {
            // 111195 m is the length of one degree of latitude on a spherical Earth. So i * 100 /
            // 111195 degrees puts POI i at i * 100 m north, e.g. POI 7 at 700 m, with the
            // longitude unchanged.
            ARGeoObject poi = ARObjectFactory.getInstance().getPoint(54.3120 + i * 100 / METERS_PER_DEGREE_LAT,
                    11.8450, 0, "Sight", "POI " + i);
            poi.setID(i);
            pois.add(poi);
        }
        DistancePOIFilter filter = new DistancePOIFilter(AugmentedRealityActivity.MAX_DISPLAYED_POIS);
        filter.setPois(pois);
        // The 10 m tolerance absorbs the gap between the filter's own distance maths and this
        // spherical constant.
        assertEquals(100, filter.getNearestPoiDistance(), 10);
        assertEquals(2500, filter.getMaxDistance(), 10);

        filter.setDistance(1050);
        // A range of 1050 m takes POIs 1 to 10, at 100 to 1000 m.
        assertEquals(10, filter.getVisiblePois().size());

        filter.setDistance(3000);
        List<ARGeoObject> visible = filter.getVisiblePois();
        assertEquals(AugmentedRealityActivity.MAX_DISPLAYED_POIS, visible.size());
        assertEquals(25, visible.get(0).getID());
        // With all 25 in range, a smallest kept distance of 600 m means the cap kept POIs 25 down
        // to 6, the 20 farthest.
        assertEquals(600, filter.getMinDistance(), 10);
    }
}
