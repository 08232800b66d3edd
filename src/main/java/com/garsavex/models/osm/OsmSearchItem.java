/*
 * Common search-hit contract for OsmData and OsmStreetNumber: ids, coordinates, display name and
 * boundary.
 */
package com.garsavex.models.osm;

import com.garsavex.database.or.ResultSet;

public interface OsmSearchItem {
	void setBoundary(ResultSet<OsmDataBoundary> boundary);

	OsmDataBoundary getBoundary();

	int getOsmDataId();

	int getLocationId();

	double getLatitude();

	double getLongitude();

	String getDisplayName();
}
