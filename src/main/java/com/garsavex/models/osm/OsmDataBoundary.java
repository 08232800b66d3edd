/*
 * Maps, for each OSM item, one string listing the names of the boundaries mapped to it. The string
 * is built in SQL by grouping OsmDataBoundaryMapping rows and concatenating the joined OsmBoundary
 * names.
 */
package com.garsavex.models.osm;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.models.BaseModel;

/**
 * The inner query joins each mapping row to its boundary on both boundaryId and locationId,
 * ordering by osmDataId and then adminLevel descending. The outer query folds each osmDataId and
 * locationId pair into one row with group_concat and a comma-space separator, so two names A and B
 * come out as A, B. A mapping row with no matching boundary gives a null name, which group_concat
 * skips; if all names are null, the result is null.
 */
@DatabaseResultSource(type= ResultSetView.class,
	pkColumns={"locationId", "osmDataId"})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseView("SELECT\n"
                + "    osmDataId,\n"
                + "    locationId,\n"
                + "    group_concat( boundaryName, ', ') as boundaryName\n"
                + "FROM (\n"
                + "    SELECT\n"
                + "      odbm.osmDataId as osmDataId,\n"
                + "      odbm.locationId as locationId,\n"
                + "      ob.name as boundaryName\n"
                + "    FROM OsmDataBoundaryMapping odbm\n"
                + "    LEFT JOIN OsmBoundary ob ON odbm.boundaryId = ob.boundaryId AND odbm.locationId = ob.locationId\n"
                + "    $WHERE_CLAUSE$ \n"
                + "    ORDER BY\n"
                + "      odbm.osmDataId,\n"
                + "      ob.adminLevel DESC\n"
                + "    )\n"
                + "GROUP BY\n"
                + "  osmDataId,\n"
                + "  locationId")
public class OsmDataBoundary extends BaseModel {
	private static final long serialVersionUID = -6217507589213024767L;

	private int osmDataId;;
	private int locationId;
	private String boundaryName;

	public int getOsmDataId() {
		return osmDataId;
	}

	public void setOsmDataId(int osmDataId) {
		this.osmDataId = osmDataId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getBoundaryName() {
		return boundaryName;
	}

	public void setBoundaryName(String boundaryName) {
		this.boundaryName = boundaryName;
	}
}
