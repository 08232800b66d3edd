package com.garsavex.helpers;

import com.garsavex.models.Location;

/**
 * This class represents the hierarchy we use in the application.
 * 
 */
public class LocationHierarchy {

	/**
	 * The ID assigned within the application's server instance.
	 */
	public static final int LOCATION_TYPE_REGION = 6;

	/**
	 * The ID assigned within the application's server instance.
	 */
	public static final int LOCATION_TYPE_SUBREGION = 5;

	// swaps the region and subregion types so that the levels follow the
	// hierarchy order
	public static int getSaneLevel(int locationType) {
		switch (locationType) {
		case LocationHierarchy.LOCATION_TYPE_REGION:
			return LocationHierarchy.LOCATION_TYPE_SUBREGION;
		case LocationHierarchy.LOCATION_TYPE_SUBREGION:
			return LocationHierarchy.LOCATION_TYPE_REGION;

		// Every other type keeps its own value.
		default:
			return locationType;
		}
	}

	/**
	 * Compares swapped levels. For example, a region child (6 becomes 5) under a subregion parent
	 * (5 becomes 6) gives 5 < 6, so the result is true.
	 */
	public static boolean parentIsAbove(Location child, Location parent) {
		return getSaneLevel(child.getCategorySubId()) < getSaneLevel(parent.getCategorySubId());
	}
}
