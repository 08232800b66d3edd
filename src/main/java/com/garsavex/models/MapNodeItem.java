/*
 * Maps one row of the MapNodeItems table: a named point stored for a guide, such as a recently
 * searched place. It serves both as something the map can show (MapDisplayable) and as a search
 * result (OsmSearchItem). Its map behaviour is fixed: it always reports the OSM item type and the
 * default icon, zero for its OSM data and location ids, and no boundary. The kind of node is
 * stored as an int column that holds the ordinal of MapNodeItemType.
 */
package com.garsavex.models;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;
import com.garsavex.map.MapDisplayable;
import com.garsavex.map.MapItem;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmSearchItem;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(pkColumns = "mapNodeItemId", type = ResultSetTable.class)
@DatabaseTable("MapNodeItems")
public class MapNodeItem extends BaseModel implements MapDisplayable, OsmSearchItem {

	private static final long serialVersionUID = -893175133710267443L;
	
	public enum MapNodeItemType {
		UNKNOWN,
		RECENTLY_SEARCHED;
	}

	/**
	 * Stays null until one is assigned; getId reports 0 while it is null.
	 */
	private Integer mapNodeItemId;
	private int guideId;
	private int type;
	private String name;
	private double longitude;
	private double latitude;

	public MapNodeItem() {
		super();
	}

	/**
	 * Leaves mapNodeItemId null and type at 0, which is the ordinal of UNKNOWN.
	 */
	public MapNodeItem(String name, int guideId, double lat, double lon) {
		super();
		this.guideId = guideId;
		this.name = name;
		this.latitude = lat;
		this.longitude = lon;
	}

	public Integer getMapNodeItemId() {return mapNodeItemId;	}
	public void setMapNodeItemId(Integer mapNodeItemId) {this.mapNodeItemId = mapNodeItemId;}

	public int getGuideId() {return guideId;}
	public void setGuideId(int guideId) {this.guideId = guideId;}

	/** Access to Integer -> MapNodeItemType mapped field interface. */
	public int getTypeId() {return type;}
	public void setTypeId(int typeId) {this.type = typeId;}
	/** Access to Integer -> MapNodeItemType mapped field interface. */
	public void setType(MapNodeItemType mapItemType) {type = mapItemType.ordinal();}

	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	
	@Override
	public double getLatitude() {return latitude;}
	public void setLatitude(double latitude) {this.latitude = latitude;}
	
	@Override
	public double getLongitude() {return longitude;}
	public void setLongitude(double longitude) {this.longitude = longitude;}
	
	@Override
	public int getId() {return mapNodeItemId == null ? 0 : mapNodeItemId;}
	
	@Override
	public int getIconResourceId() {return R.drawable.ssc_default;}

	@Override
	public MapItem.MapItemType getMapItemType() {return MapItem.MapItemType.OSM_ITEM;}

	@Override
	public int getOsmDataId() {return 0;}

	@Override
	public int getLocationId() {return 0;}

	@Override
	public String getDisplayName() {return name;}

	@Override
	public OsmDataBoundary getBoundary() {return null;}

	/**
	 * Ignores the given set, so getBoundary still returns null.
	 */
	@Override
	public void setBoundary(ResultSet<OsmDataBoundary> boundary) {}
	
	/**
	 * Returns the name, which means string conversion shows it and a null name gives null.
	 */
	public String toString () {
		return getDisplayName();
	}
}
