package at.velrelia.ar;

/*
 * Coordinate conversions
 */
public class CoordinateConverter {

	/**
	 * Ellipsoid radii in metres.
	 */
	public static double EQUATORIAL_RADIUS = 6378137.0;
	public static double POLAR_RADIUS = 6356752.314;
	
	private static double SCALE_FACTOR = 0.9996;
	private static double MERIDIAN_ARC_LENGTH = 6367449.146;
	private static double ARC_COEF_2 = 16038.42955;
	private static double ARC_COEF_4 = 16.83261333;
	private static double ARC_COEF_6 = 0.021984404;
	private static double ARC_COEF_8 = 0.000312705;
	
	public static double deg2rad(double degrees) {
		return Math.PI * degrees / 180.0;
	}
	public static double rad2deg(double radians) {
		return radians / Math.PI * 180.0;
	}
	
	/**
	 * Calculates the UTM coordinates of the given latitude/longitude and its ellipsoid height.
	 * The resulting array has the following format:
	 * 1. Easting in meter
	 * 2. Northing in meter
	 * 3. ellipsoid height 
	 * 4. constant 1.0
	 * 
	 * @param lat in deg
	 * @param lon in deg
	 * @param elp in m
	 * @return the UTM coordinates array (see above)
	 */
	public static double[] toUTM(double lat, double lon, double elp) {
		// Eccentricity from the axis ratio; ee is its second form used in the series terms.
		double e = Math.sqrt(1-Math.pow(POLAR_RADIUS / EQUATORIAL_RADIUS, 2));// Eccentricity
		double ee = e * e / (1 - e*e); // Eccentricity prime

		double utmE0 = 500000.0; // True origin of easting (m)

		double phiu = deg2rad(lat);
		
		Math.pow(1 - Math.pow(Math.sin(phiu) * e, 2), 1.5);
		// radius of curvature in the prime vertical
		double R = EQUATORIAL_RADIUS / Math.pow((1 - Math.pow(e * Math.sin(phiu), 2)), 0.5);
		
		// Zone number
		int zone = 0;
		// Only longitudes in [-180, 180) give zones 1..60. E.g. lon 13.05 gives zone 33, and lon
		// -3 gives zone 30.
		if (lon < 0) {
			zone = (int)((180.0+lon)/6)+1;
		} else {
			zone = (int)(lon/6) + 31;  
		}

		// E.g. zone 33 gives central meridian 15; zone 30 gives -3.
		double lam0 = zone * 6.0 - 183.0; // central meridian of the zone

		// longitude difference to the central meridian in units of 10000 seconds of arc
		double lam = (lon - lam0) * 3600.0 / 10000.0;

		double m = (MERIDIAN_ARC_LENGTH * phiu - ARC_COEF_2 * Math.sin(2*phiu) 
				+ ARC_COEF_4 * Math.sin(4*phiu)- ARC_COEF_6 * Math.sin(6*phiu)
				+ ARC_COEF_8 * Math.sin(8*phiu)) * SCALE_FACTOR;
		
		double utmY = 0;
		double utmX = 0;
		
		double y1 = Math.sin(phiu)*R*Math.cos(phiu)*Math.pow((4.84814e-06),2)*SCALE_FACTOR*1.0e8/2.0;
		
		double y2 = Math.pow(4.84814e-06, 4); 
		y2 *= R;
		y2 *= Math.sin(phiu);
		y2 *= Math.pow(Math.cos(phiu), 3);
		y2 /= 24.0;
		y2 *= 5 - Math.pow(Math.tan(phiu),2) + 9 * ee * Math.pow(Math.cos(phiu), 2) + 4 * Math.pow(ee, 2)* Math.pow(Math.cos(phiu), 4);
		y2 *= SCALE_FACTOR;
		y2 *= 1.0e16;
		
		double y3 = Math.cos(phiu) * R * 4.84814e-06 * SCALE_FACTOR * 10000.0;
		
		double y4 = (R/6.0)*Math.pow(4.84814e-06*Math.cos(phiu),3);
		double tanTerm = 1 - Math.pow(Math.tan(phiu), 2);
		y4 = (ee*Math.pow(Math.cos(phiu),2) + tanTerm) * y4 * SCALE_FACTOR * 1.0e12;
		
		// sixth order terms, evaluated but not used
		Math.pow(4.84814e-06 * lam, 6);
		Math.sin(phiu);
		Math.pow(Math.cos(phiu), 5);
		Math.pow(Math.tan(phiu), 2);
		Math.pow(Math.tan(phiu), 4);
		Math.pow(Math.cos(phiu), 2);
		Math.pow(Math.sin(phiu), 2);

		// The 500000 false easting keeps points west of the central meridian positive.
		utmX = y4 * Math.pow(lam,3) + y3 * lam + utmE0;
		utmY = Math.pow(lam, 4) * y2 + (y1 * lam * lam + m);

		// phiu of exactly 0 counts as northern.
		if (phiu < 0) {
			utmY = utmY + 1E7; // Add standard false northing offset for Southern Hemisphere
		}
		// The zone number is not part of the result, so eastings from different zones cannot be
		// told apart.
		return new double[] { utmX, utmY, elp, 1.0 };
	}
}
