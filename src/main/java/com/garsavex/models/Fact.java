package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * One hard fact of a location in one language, e.g. its address or opening hours. The typeId
 * column holds the FactType id; type is the display name of the fact.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "locationId", "language", "typeId", "value" })
@DatabaseTable("LocationFacts")
public class Fact extends BaseModel {

	private static final long serialVersionUID = -3160518240411380437L;

	private int locationId;
	private Language language;
	private FactType typeId;
	private String type;
	private String value;

	public Fact() {
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public FactType getTypeId() {
		return typeId;
	}

	public void setTypeId(FactType typeId) {
		this.typeId = typeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
