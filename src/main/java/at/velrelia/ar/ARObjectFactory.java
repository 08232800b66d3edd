/*
 * Eagerly created singleton building point objects; getPoint takes longitude before latitude and
 * category before name, and reorders name and category for ARGeoPoint.
 */
package at.velrelia.ar;

import at.velrelia.ar.impl.ARGeoPoint;

public class ARObjectFactory {

	private static ARObjectFactory instance = new ARObjectFactory();
	private ARObjectFactory() {}
	
	public static ARObjectFactory getInstance() {
		return instance;
	}
	
	public ARGeoObject getPoint(double longitude, double latitude, double altitude,
			String category, String name) {
		return new ARGeoPoint(longitude, latitude, altitude, name, category);
	}
}
