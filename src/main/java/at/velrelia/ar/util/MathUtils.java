/*
 * Static geometry helpers for placing POIs on screen: wrapping angles, finding the POI nearest the
 * camera, planar distance, a texture rotation from a direction vector, and a bearing between
 * geographic points. The methods keep no shared state, so call order does not matter.
 */
package at.velrelia.ar.util;

import at.velrelia.ar.CoordinateConverter;
import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.opengl.GLCamera;

import java.util.ArrayList;

public class MathUtils {

	/**
	 * Wraps a finite angle into [0, 360) by stepping 360 at a time; for example -30 becomes 330
	 * and 725 becomes 5.
	 */
	public static double clampAngle(double angle) {
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;
		return angle;
	}

	/**
	 * Retrieves the Point of Interest which is closest to the camera position
	 * 
	 * @param camera
	 *          The current OpenGL camera
	 * @param pois
	 *          The POIs to be tested
	 * @return The closest POI or null if no POI is found
	 */
	public static ARGeoPoint getClosestPointToCam(GLCamera camera, ArrayList<ARGeoPoint> pois) {
		// Absolute camera deltas X and Z are compared against the first two entries of each POI's
		// getUTMCoords.
		float myX = Math.abs(camera.getDeltaX());
		float myY = Math.abs(camera.getDeltaZ());
		ARGeoPoint closest = null;
		double minAbsDiff = Double.MAX_VALUE;
		for (ARGeoPoint poi : pois) {
			double[] poiCoord = poi.getUTMCoords();
			float deltaX = (float) poiCoord[0];
			float deltaY = (float) poiCoord[1];

			float diffX = Math.abs(myX - deltaX);
			float diffY = Math.abs(myY - deltaY);
			double diff = Math.sqrt(diffX * diffX + diffY * diffY);
			// Strict less-than keeps the first of equally close POIs, and an empty list leaves
			// closest null.
			if (diff < minAbsDiff) {
				minAbsDiff = diff;
				closest = poi;
			}
		}
		return closest;
	}

	public static float getDistance2D(float x1, float y1, float x2, float y2) {
		// Differences are taken between absolute values, so x of 3 and -3 count as 0 apart.
		float diffX = Math.abs(Math.abs(x2) - Math.abs(x1));
		float diffY = Math.abs(Math.abs(y2) - Math.abs(y1));
		return (float) Math.sqrt(diffX * diffX + diffY * diffY);
	}

	public static float getTextureAngle(float deltaX, float deltaY) {
		float angle = 0;
		// Each quadrant maps to a degree value, then it is negated; for deltaX 1 and deltaY 1 this
		// gives 90-45=45, returned as -45. A zero component skips every branch and yields 0.
		if (deltaX > 0 && deltaY > 0) {
			angle = (float) ((90 - (Math.atan(deltaY / deltaX) * 180 / (float) Math.PI)));
		}
		else if (deltaX > 0 && deltaY < 0) {
			angle = (float) ((Math.atan(Math.abs(deltaY) / deltaX) * 180 / (float) Math.PI) + 90);
		}
		else if (deltaX < 0 && deltaY < 0) {
			float deltaXabs = Math.abs(deltaX);
			float deltaYabs = Math.abs(deltaY);
			angle = (float) (270 - (Math.atan(deltaYabs / deltaXabs) * 180 / (float) Math.PI));
		}
		else if (deltaX < 0 && deltaY > 0) {
			angle = (float) ((Math.atan(deltaY / Math.abs(deltaX)) * 180 / (float) Math.PI) + 270);
		}
		return -angle;
	}

	public static double inclination(ARGeoPoint start, ARGeoPoint end) {
		double lon1 = CoordinateConverter.deg2rad(start.getLongitude());
		double lon2 = CoordinateConverter.deg2rad(end.getLongitude());
		double lat1 = CoordinateConverter.deg2rad(start.getLatitude());
		double lat2 = CoordinateConverter.deg2rad(end.getLatitude());
		// The east offset is scaled by cos of the start latitude, so atan2 yields a bearing in
		// radians from north; due east gives π/2.
		double incl = Math.atan2((lon2 - lon1) * Math.cos(lat1), lat2 - lat1);
		return (incl);
	}

	public static boolean isAngleInRange(double angle, double center, double range) {
		return true;
	}

}
