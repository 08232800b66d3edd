/*
 * Maps one row of the MapBoundaries table: the rectangle a guide's map covers, given by its
 * upper-left and bottom-right corners, plus a maximum zoom level. The mapper keys rows on guideId
 * and language. The class only stores and returns these values, so it does not check that the
 * upper-left corner lies north-west of the bottom-right corner.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(pkColumns = { "guideId", "language" }, type = ResultSetTable.class)
@DatabaseTable("MapBoundaries")
public class MapBoundaries extends BaseModel {

	private static final long serialVersionUID = 202656911567897870L;

	private int guideId;
	// Together with upperLeftLongitude, this sets one corner of the box; the two bottomRight
	// fields set the opposite corner.
	private double upperLeftLatitude;
	private double upperLeftLongitude;
	private double bottomRightLatitude;
	private double bottomRightLongitude;
	// Stored as a double rather than an int, so fractional zoom values pass through unchanged.
	private double maxZoomLevel;

	public int getGuideId() {
		return guideId;
	}

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	public double getUpperLeftLatitude() {
		return upperLeftLatitude;
	}

	public void setUpperLeftLatitude(double upperLeftLatitude) {
		this.upperLeftLatitude = upperLeftLatitude;
	}

	public double getUpperLeftLongitude() {
		return upperLeftLongitude;
	}

	public void setUpperLeftLongitude(double upperLeftLongitude) {
		this.upperLeftLongitude = upperLeftLongitude;
	}

	public double getBottomRightLatitude() {
		return bottomRightLatitude;
	}

	public void setBottomRightLatitude(double bottomRightLatitude) {
		this.bottomRightLatitude = bottomRightLatitude;
	}

	public double getBottomRightLongitude() {
		return bottomRightLongitude;
	}

	public void setBottomRightLongitude(double bottomRightLongitude) {
		this.bottomRightLongitude = bottomRightLongitude;
	}

	public double getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(double maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}
}
