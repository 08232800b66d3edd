package at.velrelia.ar.util;

import android.location.Location;

/**
 * Keeps the most plausible of successive location fixes; the one eagerly created instance holds
 * that state for every caller.
 */
public class LocationAnalyser {
	// the singleton instance
	private static LocationAnalyser instance = new LocationAnalyser();

	// last location found
	private Location lastLocation = null;

	/**
	 * Returns the shared instance of the LocationAnalyser
	 * 
	 * @return The same LocationAnalyser instance on every call
	 */
	public static LocationAnalyser getDefaultInstance() {
		return (instance);
	}

	/**
	 * Analyse the current location against the last location
	 * 
	 * @param newLocation
	 *          the newly received location
	 * @return the best candidate for the position
	 */
	public synchronized Location analyseLocation(Location newLocation) {
		// if it is the first value, accept it
		if (newLocation != null) {
			// A null input changes nothing. Example: last fix has 20 m accuracy; a new fix with 30
			// m accuracy lying 15 m away is ignored, one 25 m away replaces it.
			if (this.lastLocation == null) {
				// first location, accept
				lastLocation = newLocation;
			}
			// check if it is not the same location as last time
			else if (lastLocation.equals(newLocation)) {
				// same position as last, keep it
			}
			else if (!lastLocation.hasAccuracy() || !newLocation.hasAccuracy() || (newLocation.getAccuracy() < lastLocation.getAccuracy())) {
				// anyhow if the new location is more accurate, accept it
				// if old or new location does not have accurency at all we just take the newer!
				lastLocation = newLocation;
			}
			else if (newLocation.distanceTo(lastLocation) <= lastLocation.getAccuracy()) {
				// if the new location is not better than the old one, but still within
				// the accurency of the old one, then keep it
			}
			else {
				// if the new location is outside the accurency of the old one, then accept it
				lastLocation = newLocation;
			}

		}
		// Stays null until the first non-null location arrives.
		return lastLocation;
	}

}
