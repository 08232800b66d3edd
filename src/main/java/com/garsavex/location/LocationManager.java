package com.garsavex.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.os.Build;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This singleton class is responsible for handling all location device
 * interactions. It provides information about the current location and refreshs
 * it autonomously. Further the class enables that GPS coordinates can be
 * calculated as distances etc. Usage: use getInstance() to get an instance of
 * the class and then getLastKnownLocation() to get the current best known
 * location.
 */
public class LocationManager implements GpsStatus.Listener, LocationManagerInterface {
	/**
	 * Minimum distance in meters between updates passed to requestLocationUpdates.
	 */
	private static final float LOCATION_UPDATE_DISTANCE = 10;
	/**
	 * Used as the minimum update interval in milliseconds, and also as the maximum fix age in
	 * getLastKnownLocation.
	 */
	private static final long LOCATION_UPDATE_TIME = 3000;

	/** reference to the singleton instance */
	protected static LocationManager mInstance = null;

	private android.location.LocationManager mLocationManager = null;

	/** Is the manager initialized? */
	private boolean mIsInitialized = false;
	/** The most exact location so far */
	private Location mCurrentLocation = null;
	/** The listeners who wish to get informed live about location changes */
	private Collection<BestAvailableLocationListener> mListeners = Collections
			.synchronizedCollection(new HashSet<BestAvailableLocationListener>());

	protected LocationManager() {
		// protected for singleton pattern; access via the static getInstance()
	}

	/**
	 * Maps a provider name to its registered listener. An entry means updates are already
	 * requested, so registerAtProvider skips that provider.
	 */
	private Map<String, LocationUpdateListener> mProviderRegistrations = new HashMap<String, LocationUpdateListener>();

	/**
	 * Does a few checks to determine the best location out of |all| available
	 * providers if there's no location yet or the current one is more than 6
	 * seconds old. Prefers the most accurate location.
	 */
	@Override
	public Location getLastKnownLocation(Context context) {
		// With a null context initialize() does nothing and mLocationManager stays null; then only
		// the cached mCurrentLocation is returned.
		if (mLocationManager == null)
			initialize(context);

		// Rescan only if there is no fix or it is older than 6000 ms. Example: a fix stamped at t
		// is reused until now - t exceeds 6000.
		if (mLocationManager != null &&
				(null == mCurrentLocation || System.currentTimeMillis() - mCurrentLocation.getTime() > 6000))
		{ // if we don't already have a location or the current one gets
			// outdated
			try {
				// Float.MAX_VALUE marks that no fix has been ranked by accuracy yet; the
				// else-branch below relies on this.
				float bestAccuracy = Float.MAX_VALUE;
				long bestTime = Long.MIN_VALUE;
				long minTime = System.currentTimeMillis() - LOCATION_UPDATE_TIME;

				List<String> matchingProviders = mLocationManager.getAllProviders();
				for (String provider : matchingProviders) {
					Location location = mLocationManager.getLastKnownLocation(provider);
					if (location != null) {
						float accuracy = location.getAccuracy();
						long time = location.getTime();

						// Fixes younger than LOCATION_UPDATE_TIME are ranked by accuracy. Older
						// fixes count only while no accuracy-ranked fix exists, and then the
						// newest one wins.
						if (time > minTime && accuracy < bestAccuracy) {
							mCurrentLocation = location;
							bestAccuracy = accuracy;
							bestTime = time;
						}
						else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
							mCurrentLocation = location;
							bestTime = time;
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure while scanning providers, such as a SecurityException without
				// location permission, is only logged. mCurrentLocation keeps whatever was
				// assigned before.
				Log.e("garsavex", "could not deterimine location", e);
			}
		}

		return mCurrentLocation;
	}

	@Override
	public boolean isGpsEnabled(Context activity) {
		getLocationManager(activity);

		// Reports false until some call has supplied a non-null context.
		return (null == mLocationManager) ? false : mLocationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	@Override
	public void initialize(Context context) {
		// Only the first call with a non-null context has an effect. The application context is
		// used so the singleton keeps no Activity referenced.
		if (!mIsInitialized && context != null) {
			getLocationManager(context.getApplicationContext());
			// GpsStatus listeners are refused from API 31 on; GnssStatus reports the same start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mLocationManager.registerGnssStatusCallback(new GnssStatus.Callback() {
					@Override
					public void onStarted() {
						onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
					}
				});
			} else {
				mLocationManager.addGpsStatusListener(this);
			}
			mIsInitialized = true;
		}
	}

	private android.location.LocationManager getLocationManager(Context context) {
		if (mLocationManager == null && context != null) {
			mLocationManager = (android.location.LocationManager) context.getApplicationContext().getSystemService(
					Context.LOCATION_SERVICE);
		}

		return mLocationManager;
	}

	/**
	 * Gets the singleton instance of the LocationManager.
	 */
	public static LocationManager getInstance() {
		// Returns whatever mInstance holds, including a FakeLocationManager installed by its
		// getInstance().
		if (mInstance == null) {
			mInstance = new LocationManager();
		}

		return mInstance;
	}

	/** @return false if listeners are waiting but no system location manager is available */
	private boolean registerAtAvailableProviders() {
		boolean succeeded = true;
		// Nothing is requested while there are no listeners; this case counts as success.
		if (mListeners.size() > 0) {
			if (mLocationManager == null)
				succeeded = false;
			else {
				// Registers the best enabled coarse and fine providers. If both resolve to the
				// same provider, the map check registers it only once.
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				registerAtProvider(criteria);
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				registerAtProvider(criteria);
			}
		}
		return succeeded;
	}

	private void registerAtProvider(Criteria criteria) {
		// enabledOnly is true, so a null result means no provider is enabled.
		String providerName = mLocationManager.getBestProvider(criteria, true);
		if (null != providerName && mProviderRegistrations.get(providerName) == null) {
			Log.d("garsavex", "registering at location provider " + providerName);
			LocationUpdateListener locationUpdateListener = new LocationUpdateListener(providerName);
			mLocationManager.requestLocationUpdates(providerName, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE,
					locationUpdateListener);
			mProviderRegistrations.put(providerName, locationUpdateListener);
			// Overwrites the current fix with this provider's cached one, which may be null.
			mCurrentLocation = mLocationManager.getLastKnownLocation(providerName);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		unregisterAllListeners();

		super.finalize();
	}

	private void unregisterAllListeners() {
		// The map is only filled after mLocationManager was set, so it is non-null whenever this
		// loop runs.
		for (LocationUpdateListener listener : mProviderRegistrations.values()) {
			mLocationManager.removeUpdates(listener);
			Log.d("garsavex", "unregistered from location provider " + listener);
		}
		mProviderRegistrations = new HashMap<String, LocationUpdateListener>();
	}

	/** Call when a location manager user want's to get updates from us */
	@Override
	public void addListener(BestAvailableLocationListener listener) {
		mListeners.add(listener);
		Log.d("garsavex", "LocationManager#add has now " + mListeners.size() + " listeners ");
		// Only the first listener triggers provider registration; later ones share it. The set
		// ignores duplicate adds, so re-adding a listener does not re-register.
		if (1 == mListeners.size()) {
			registerAtAvailableProviders();
		}
	}

	/** Call when a location manager user has finished our updates */
	@Override
	public void removeListener(BestAvailableLocationListener listener) {
		mListeners.remove(listener);
		Log.d("garsavex", "LocationManager#remove has now " + mListeners.size() + " listeners");
		// Removing the last listener drops every provider registration. The next addListener
		// registers again.
		if (mListeners.size() == 0) {
			unregisterAllListeners();
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case 0:
		case GpsStatus.GPS_EVENT_STARTED:
			registerAtAvailableProviders();
			break;

		default:
			break;
		}
	}

	private class LocationUpdateListener implements LocationListener {

		private String mProviderName = null;

		public LocationUpdateListener(String providerName) {
			mProviderName = providerName;
		}

		@Override
		public final void onLocationChanged(Location location) {
			// Locks on the outer manager, and listeners are called while the lock is held.
			synchronized (LocationManager.this) {
				boolean update = false;
				if (mCurrentLocation == null) {
					update = true;
					mCurrentLocation = location;
					if (null != location)
						Log.d("garsavex", "received location update, lng=" + location.getLongitude() + ", lat="
								+ location.getLatitude());
				}
				else {
					long timeDiffToOldLocation = location.getTime() - mCurrentLocation.getTime();
					Log.d("garsavex", "received location update, time diff=" + timeDiffToOldLocation
							+ ", old accuracy=" + ((mCurrentLocation != null) ? mCurrentLocation.getAccuracy() : "null")
							+ " new accuracy = " + location.getAccuracy() + " new height=" + location.getAltitude());

					// A fix replaces the current one if it is more than 6000 ms newer or more
					// accurate. Example: old 20 m accuracy, new 15 m two seconds later, accepted.
					// New 30 m four seconds later, rejected.
					if (mCurrentLocation == null || timeDiffToOldLocation > 6000
							|| location.getAccuracy() < mCurrentLocation.getAccuracy()) {
						mCurrentLocation = location;
						update = true;
					}
				}

				// Listeners hear only about fixes that replaced the current one.
				if (update) {
					// Iterates a copy so listeners may add or remove themselves during dispatch.
					for (BestAvailableLocationListener thisListener : new ArrayList<BestAvailableLocationListener>(mListeners))
						thisListener.onLocationChanged(location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Re-evaluates the best providers. Providers already in mProviderRegistrations are
			// skipped, so only new ones are added.
			registerAtAvailableProviders();
		}

		@Override
		public void onProviderEnabled(String provider) {
			registerAtAvailableProviders();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				registerAtAvailableProviders();
				break;

			default:
				break;
			}
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof LocationUpdateListener) {
				// Equality depends only on the provider name.
				result = mProviderName.equals(((LocationUpdateListener) o).mProviderName);
			}
			return result;
		}

		@Override
		public String toString() {
			// The provider name is what the unregister log prints.
			return mProviderName;
		}
	}

	/**
	 * Calculates the distance between the last known position and the given
	 * location's position. Fastest way which does not produce any dependencies.
	 */
	public static float calculateDistance(com.garsavex.models.Location locationCoordinate) {
		float retVal = 0;

		if (locationCoordinate != null) {
			double lon = locationCoordinate.getLongitude();
			double lat = locationCoordinate.getLatitude();

			// A position of exactly (0, 0) counts as missing, and 0 is returned.
			if (lon != 0 || lat != 0)
				retVal = calculateDistance(lon, lat, locationCoordinate.getElevation());
		}

		return retVal;
	}

	/**
	 * Calculates the distance for the last known position and given POI
	 * position
	 */
	public static float calculateDistance(double poiLon, double poiLat, int poiEle) {
		// Passes a null context, so nothing is initialized here. Before any initialize() call this
		// yields only a cached fix or 0.
		Location currentLoc = getInstance().getLastKnownLocation(null);

		return calculateDistance(currentLoc, poiLon, poiLat, poiEle);
	}

	/**
	 * Calculates the distance for the given start position and given POI
	 * position
	 */
	public static float calculateDistance(Location startCoordinate, double poiLon, double poiLat, int poiEle) {
		float retVal = 0;

		// 0 is returned for an unknown start position as well as for an identical one.
		if (startCoordinate != null) {
			Location poiLoc = new Location(android.location.LocationManager.GPS_PROVIDER);
			poiLoc.setAltitude(poiEle);
			poiLoc.setLongitude(poiLon);
			poiLoc.setLatitude(poiLat);

			// Straight-line distance in meters.
			float currDist = poiLoc.distanceTo(startCoordinate);
			retVal = Math.abs(currDist);
		}

		return retVal;
	}

	public static float calculateDistance(com.garsavex.models.Location startCoordinate,
			com.garsavex.models.Location targetLocation) {
		float retVal = 0;

		if (startCoordinate != null && targetLocation != null) {
			Location loc1 = convert(startCoordinate);
			Location loc2 = convert(targetLocation);

			float currDist = loc1.distanceTo(loc2);
			retVal = Math.abs(currDist);
		}

		return retVal;
	}
	
	private static android.location.Location convert(com.garsavex.models.Location location) {
		android.location.Location newLocation = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		newLocation.setAltitude(location.getElevation());
		newLocation.setLongitude(location.getLongitude());
		newLocation.setLatitude(location.getLatitude());		
		return newLocation; 
	}

	public static com.garsavex.models.Location convert(android.location.Location location) {
		com.garsavex.models.Location newLocation = new com.garsavex.models.Location();
		// Altitude is truncated to whole meters, e.g. 34.9 becomes 34.
		newLocation.setElevation((int) location.getAltitude());
		newLocation.setLongitude(location.getLongitude());
		newLocation.setLatitude(location.getLatitude());		
		return newLocation; 
	}

	/** returns the next POI to the given position */
	public static com.garsavex.models.Location calculateNextPOI(com.garsavex.models.Location currentPosition,
			List<? extends com.garsavex.models.Location> pois) {
		// An empty list makes pois.get(0) throw IndexOutOfBoundsException. If no POI has a
		// position, the first element is returned.
		int idx = 0;
		int nearestIdx = 0;
		float smallestDist = Float.MAX_VALUE;
		
		for (com.garsavex.models.Location poi : pois) {
			if (poi.hasPosition()) {
				float distance = calculateDistance(currentPosition, poi);
			
				if (distance < smallestDist) {
					smallestDist = distance;
					nearestIdx = idx;
				}
			}
			
			idx++;
		}
		
		return pois.get(nearestIdx);
	}

	public static com.garsavex.models.Location calculateNextPOI(android.location.Location currentPosition,
			List<? extends com.garsavex.models.Location> pois) {
		int idx = 0;
		int nearestIdx = 0;
		float smallestDist = Float.MAX_VALUE;
		
		for (com.garsavex.models.Location poi : pois) {
			if (poi.hasPosition()) {
				float distance = calculateDistance(currentPosition, poi.getLongitude(), poi.getLatitude(), poi.getElevation());
			
				if (distance < smallestDist) {
					smallestDist = distance;
					nearestIdx = idx;
				}
			}
			
			idx++;
		}
		
		return pois.get(nearestIdx);
	}
	
	/**
	 * Calculates the bearing between the current position and the given latitude/longitude location.
	 * 
	 * @param context
	 * @param currentHeading the current user heading
	 * @param poiLat POI latitude
	 * @param poiLon POI longitude
	 * @return value between 0..360 degree. Return -1 if in case the current location can't be determined.
	 */
	public static double getBearingToLocation(Context context, double currentHeading, double poiLat, double poiLon) {
		double retVal = -1;
		
		Location poiLocation = new Location("TargetLocation");
		poiLocation.setLatitude(poiLat);
		poiLocation.setLongitude(poiLon);
		
		Location currentLocation = LocationManager.getInstance().getLastKnownLocation(context);
		if (null != currentLocation) {
			// calculate bearing between poi and north
			double bearing = currentLocation.bearingTo(poiLocation);
			// bearingTo yields -180..180 degrees; this maps it to 0..360, e.g. -90 becomes 270.
			bearing = normalizeDegree(bearing);
			
			// calculate the bearing between poi and direction of the user
			bearing =  bearing - currentHeading;
			
			// again normalize the bearing so that it is between 0..360 again
			retVal = normalizeDegree(bearing);
		}
		
		return retVal;
	}
	
	/**
	 * Adds 360 only once, so results are in 0..360 only for inputs from -360 to below 360.
	 */
	private static double normalizeDegree(double gradientValue) {
		if (gradientValue >= 0) 
			return gradientValue;
		else
			return gradientValue+360;
	}
}
