/*
 * Row model of the GuideMetaData table in the GUIDES database: a string key and value for one
 * guide and trip in one language. guideId, tripId, language and key together form the primary key,
 * so a key appears only once for each guide, trip and language.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * A key and value about a guide in one language, e.g. guide_name, cover_large or
 * guide_location_count_communicated.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "guideId", "tripId", "language", "key" })
@DatabaseTable("GuideMetaData")
public class GuideMetaData extends BaseModel {

	private static final long serialVersionUID = -4470181939846126715L;

	private int guideId;
	private int tripId;
	private Language language;
	// The value stays a String whatever the key, so a caller must parse numeric entries itself.
	private String key;
	private String value;

	public GuideMetaData() {
	}

	public int getGuideId() {
		return guideId;
	}

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
