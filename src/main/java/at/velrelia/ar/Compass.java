/*
 * Contract for a compass display fed an observer, POI list, distance and heading, then refreshed
 * through update.
 */
package at.velrelia.ar;

import java.util.List;

public interface Compass {
	public void setObserver(Observer observer);
	public void setPoiList(List<ARGeoObject> pointList);

	public void setDistance(double distance);
	
	public void update();

	public void setHeading(double heading);

}
