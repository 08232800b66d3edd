/*
 * Reports fixed bounds: the full circle, 0 to 100000 in distance, every poi visible and none
 * focused. Its filter() walks the pois in order, grouping consecutive ones into angle bins of
 * segmentationDegrees. The result list is never filled, so filter() returns an empty list, while
 * getVisiblePois returns null. setObserver must be called before filter(), which reads the
 * observer.
 */
package at.velrelia.ar.filter;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

import java.util.ArrayList;
import java.util.List;

public class SegmentationFilter implements PoiFilter {

    public static final int DEFAULT_POI_SEGMENTATION_DEGREES = 8;

    private Observer observer;

    private double segmentationDegrees;
    public SegmentationFilter(double segmentationDegrees) {
        this.segmentationDegrees = segmentationDegrees;
    }
    @Override
    public List<ARGeoObject> filter(List<ARGeoObject> pois) {

        int idx = 0;
        int numElements = pois.size();
        double curRot = 0;
        observer.getHeight();

        // With the default width, bins start at 0, 8, ... up to 360, which makes 46 bins. A poi
        // stays in the current bin while its inclination is at most curRot + segmentationDegrees,
        // so the first bin also takes smaller or negative angles, and each bin stops at the first
        // poi beyond it.
        for(;curRot < 360+segmentationDegrees;
            curRot += segmentationDegrees) {
            ArrayList<ARGeoObject> curSegment = new ArrayList<ARGeoObject>();
            for (; idx < numElements; idx++) {
                ARGeoObject curObj = pois.get(idx);
                double objRot = curObj.getInclinationToObserver(observer);
                if (!(objRot <= curRot + segmentationDegrees)) {
                    break;
                }
                curSegment.add(curObj);
            }

            for (ARGeoObject obj : curSegment) {
            }
        }
        ArrayList<ARGeoObject> results = new ArrayList<ARGeoObject>();
        for (ARGeoObject obj : pois) {

        }
        return results;
    }

    @Override
    public float getDistance() {
        return 0;
    }

    @Override
    public double getMaxAlpha() {
        return 360;
    }

    @Override
    public double getMaxDistance() {
        return 100000;
    }

    @Override
    public double getMinAlpha() {
        return 0;
    }

    @Override
    public double getMinDistance() {
        return 0;
    }

    @Override
    public double getNearestPoiDistance() {
        return 0;
    }

    @Override
    public List<ARGeoObject> getVisiblePois() {
        return null;
    }

    @Override
    public boolean isFocused(ARGeoObject ARGeoObject) {
        return false;
    }

    @Override
    public boolean isVisible(ARGeoObject ARGeoObject) {
        return true;
    }

    @Override
    public void setObserver(Observer obs) {
        this.observer = obs;
    }
}
