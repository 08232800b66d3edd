package com.garsavex.location;

import android.location.Location;

/**
 * Told of each fix that replaces the best location known so far.
 */
public interface BestAvailableLocationListener {
	public void onLocationChanged(Location location);
}
