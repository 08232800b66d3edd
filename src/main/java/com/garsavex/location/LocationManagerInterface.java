/*
 * Declares what a location source offers: a GPS-enabled check, one-time setup from a context,
 * listener registration for fix updates, and reading the latest known fix.
 */
package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * Every LocationManager must implement this interface.
 */
public interface LocationManagerInterface {	
	public abstract boolean isGpsEnabled(Context activity);

	public abstract void initialize(Context context);

	public abstract void addListener(BestAvailableLocationListener listener);

	public abstract void removeListener(BestAvailableLocationListener listener);

	public abstract Location getLastKnownLocation(Context context);
}
