/*
 * Orders locations by straight-line distance from a position fixed at construction, nearest first.
 * Each comparison copies both models' coordinates into platform Location objects and measures from
 * the stored position to each.
 */
package com.garsavex.helpers;

import android.location.LocationManager;

import com.garsavex.models.Location;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Location> {

	private android.location.Location mCurrentLocation = null;
	
	public DistanceComparator(android.location.Location currentLocation){
		mCurrentLocation = currentLocation;
	}
	
	@Override
	public int compare(Location loc1, Location loc2) {
		int retVal = 0;
		// Without a current position every pair compares equal, so a stable sort keeps the input
		// order.
		if(mCurrentLocation == null){
			retVal = 0;
		} else {
			android.location.Location locA = new android.location.Location(LocationManager.GPS_PROVIDER);
			android.location.Location locB = new android.location.Location(LocationManager.GPS_PROVIDER);
			
			locA.setLatitude(loc1.getLatitude());
			locA.setLongitude(loc1.getLongitude());
			
			locB.setLatitude(loc2.getLatitude());
			locB.setLongitude(loc2.getLongitude());
			
			// Altitude goes on both points or on neither, so the two distances stay comparable; a
			// zero elevation counts as absent.
			if(mCurrentLocation.hasAltitude() && loc1.getElevation() != 0 && loc2.getElevation() != 0){
				locA.setAltitude(loc1.getElevation());
				locB.setAltitude(loc2.getElevation());
			}
			
			float distanceA = mCurrentLocation.distanceTo(locA);
			float distanceB = mCurrentLocation.distanceTo(locB);
			retVal = Float.valueOf(distanceA).compareTo(Float.valueOf(distanceB));
		}
		return retVal;
	}
	

}
