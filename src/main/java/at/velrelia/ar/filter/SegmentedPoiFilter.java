/*
 * Contract for poi filters that split pois into distance rings. Callers pass heading and distance,
 * pick a ring by index and read per-ring bounds. A registered SegmentsChangedListener receives the
 * ring count and the active index when segments change.
 */
package at.velrelia.ar.filter;

import at.velrelia.ar.ARGeoObject;

import java.util.List;

public interface SegmentedPoiFilter extends PoiFilter {

    /**
     * Invalidates internal caches.
     */
    void clear();

    int getActiveSegment();
    double[] getDistances();
    double getHeading();
    @Override
    double getMaxDistance();
    double getMaxDistance(int segment);
    @Override
    double getMinDistance();
    double getMinDistance(int segment);
    int getNumSegments();
    void setActiveSegment(int segment);
    void setDistance(double distance);
    void setHeading(double heading);
    void setPois(List<ARGeoObject> pois);
    void setSegmentsChangedListener(SegmentsChangedListener segmentsChangedListener);

    interface SegmentsChangedListener {
        void segmentsChanged(int numSegments, int activeSegment, boolean changed);
    }

}
