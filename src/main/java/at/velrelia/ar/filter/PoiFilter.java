/*
 * Contract shared by the POI filters: filter narrows a list relative to the observer given by
 * setObserver, and the getters report angle and distance bounds and the visible result.
 */
package at.velrelia.ar.filter;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;

import java.util.List;

public interface PoiFilter {
	// Methods
	//
	List<ARGeoObject> filter(List<ARGeoObject> pois);
	
	// Getter
	//
	double getMinAlpha();
	double getMaxAlpha();
	double getMinDistance();
	double getMaxDistance();
	
	float getDistance();
	
	double getNearestPoiDistance();
	List<ARGeoObject> getVisiblePois();

	void setObserver(Observer observer);

	boolean isFocused(ARGeoObject poi);

	
	boolean isVisible(ARGeoObject poi);
}
