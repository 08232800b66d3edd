/*
 * Maps OSM items together with their street numbers, one object per item, location and number.
 * These are exposed as OsmSearchItem hits whose display name includes the number. Boundary names
 * come from the OsmDataBoundary view through the same BELONGS_TO link that OsmData uses.
 * setBoundary stores the set, and getBoundary reads it once and closes it.
 */
package com.garsavex.models.osm;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.database.or.annotations.Relationship;
import com.garsavex.models.BaseModel;

/**
 * The LEFT JOIN yields one row per street number of an item, and an item without numbers stays as
 * a single row with a null number. Latitude and longitude come from osmstreetnumber, not osmdata,
 * so such a row has null coordinates. number is part of the key because one item can span many
 * rows.
 */
@DatabaseResultSource(type = ResultSetView.class,
		pkColumns={"locationId", "osmDataId", "number"})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseView("SELECT \n" +
                "    od.osmDataId osmDataId,\n" +
                "    od.locationId as locationId,\n" +
                "    od.typeId as typeId,\n" +
                "    od.name as name,\n" +
                "    od.normalizedName as normalizedName,\n" +
                "    osn.number as number,\n" +
                "    osn.latitude as latitude,\n" +
                "    osn.longitude as longitude \n" +
                "FROM osmdata od \n" +
                "LEFT JOIN osmstreetnumber osn ON od.osmDataId = osn.osmDataId AND od.locationId = osn.locationId \n" +
                "$WHERE_CLAUSE$ \n" +
                "GROUP BY\n" +
                "    od.osmDataId,\n" +
                "    od.locationId,\n" +
                "    od.typeId,\n" +
                "    od.name,\n" +
                "    od.normalizedName,\n" +
                "    osn.number,\n" +
                "    osn.latitude,\n" +
                "    osn.longitude\n")
public class OsmStreetNumber extends BaseModel implements OsmSearchItem {
	private static final long serialVersionUID = 5426983320299037158L;

	private int osmDataId;
	private int locationId;
	private double latitude;
	private double longitude;
	private int typeId;
	private String name;
	private String normalizedName;
	// Kept as text, and null when the item has no street number row.
	private String number;

	// Keyed on osmDataId and locationId only, so every number row of the same item gets the same
	// boundary.
	@Relationship(foreign = OsmDataBoundary.class,
					foreignKeys = {
							@Relationship.ForeignKey(foreignName="odbm.osmDataId",
													localName = "osmDataId"),
							@Relationship.ForeignKey(foreignName = "odbm.locationId", localName="locationId")
					},
					orderBy = @Relationship.Order(column = "osmDataId",
							direction = OrderByFields.Direction.ASCENDING),
					type = Relationship.RelationShipType.BELONGS_TO)
	private ResultSet<OsmDataBoundary> boundary = null;

	@Override
	public void setBoundary(ResultSet<OsmDataBoundary> boundary) {
		this.boundary = boundary;
	}

	// Takes the first boundary row, then closes the set. If setBoundary was never called, boundary
	// is null and this throws a NullPointerException.
	@Override
	public OsmDataBoundary getBoundary() {
		OsmDataBoundary ret = boundary.get(0);
		boundary.close();
		return ret;
	}

	@Override
	public int getOsmDataId() {
		return osmDataId;
	}

	public void setOsmDataId(int osmDataId) {
		this.osmDataId = osmDataId;
	}

	@Override
	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getNormalizedName() {
		return normalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	// Appends the number after a space, so name Main Street with number 12 gives Main Street 12. A
	// null number gives the name alone, and a null name with a number gives null 12.
	@Override
	public String getDisplayName() {
		return number == null ? name : name + " " + number;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
