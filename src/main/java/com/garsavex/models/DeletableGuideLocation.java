/*
 * Model for a view that pairs each location appearing in exactly one GuideLocationMapping row with
 * that row's guideId and tripId, plus all of the location's own columns. These are the locations
 * that no other guide or trip mapping references. Rows are keyed by locationId, guideId and tripId
 * together.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type=ResultSetView.class, pkColumns={"locationId", "guideId", "tripId"})
@DatabaseView("SELECT "
	+ "gm.guideId, "
	+ "gm.tripId, "
	+ "location.* "
	+ "FROM "
	+ "( "
		+ " SELECT count(*) as count, locationId FROM GuideLocationMapping "
		+ " GROUP BY locationId "
		+ " HAVING count = 1 "
	+ " ) deleteables "
	+ " JOIN GuideLocationMapping gm ON gm.locationId = deleteables.locationId "
	+ " JOIN Location ON Location.locationId = gm.locationId"
)
public class DeletableGuideLocation extends Location {

	private static final long serialVersionUID = 3518728377688343911L;
	
	// Filled from the view's gm.guideId column, and tripId from gm.tripId.
	private int guideId;
	
	private int tripId;

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	public int getGuideId() {
		return guideId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public int getTripId() {
		return tripId;
	}

}
