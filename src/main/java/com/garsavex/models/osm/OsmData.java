/*
 * Maps OpenStreetMap items from the osmdata table into objects keyed by osmDataId and locationId,
 * exposed as OsmSearchItem. Each item's boundary names come from the OsmDataBoundary view through
 * a BELONGS_TO relationship. setBoundary stores that result set, and getBoundary reads its first
 * row and then closes it.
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
 * Grouping on every selected column collapses identical rows, so each distinct combination of id,
 * location, type, names and coordinates appears once. The where marker comes before the GROUP BY,
 * so filters apply to the raw rows.
 */
@DatabaseResultSource(type = ResultSetView.class,
		pkColumns={"locationId", "osmDataId"})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseView("SELECT \n" +
                "    od.osmDataId osmDataId,\n" +
                "    od.locationId as locationId,\n" +
                "    od.typeId as typeId,\n" +
                "    od.name as name,\n" +
                "    od.normalizedName as normalizedName,\n" +
                "    od.latitude as latitude,\n" +
                "    od.longitude as longitude \n" +
                "FROM osmdata od \n" +
                "$WHERE_CLAUSE$ \n" +
                "GROUP BY\n" +
                "    od.osmDataId,\n" +
                "    od.locationId,\n" +
                "    od.typeId,\n" +
                "    od.name,\n" +
                "    od.normalizedName,\n" +
                "    od.latitude,\n" +
                "    od.longitude\n")
public class OsmData extends BaseModel implements OsmSearchItem {
	private static final long serialVersionUID = -3658502683499524565L;

	private int osmDataId;
	private int locationId;
	private double latitude;
	private double longitude;
	private int typeId;
	private String name;
	private String normalizedName;

	// Matched on both osmDataId and locationId. The odbm. prefix is the alias that
	// OsmDataBoundary's view gives its mapping table inside the subquery holding its where marker.
	// The field starts as null.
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

	// Takes the first boundary row, then closes the set. If no set was stored, boundary is null
	// and this throws a NullPointerException.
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

	// Returns the plain name; OsmStreetNumber instead appends its street number.
	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
