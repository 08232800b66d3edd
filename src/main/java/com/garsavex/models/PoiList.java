/*
 * Maps one row of the PoiList table: a named, ordered list that a user keeps for a guide in a
 * given language. It exposes only plain getters and setters, and CREATION_TIME_FORMAT is the only
 * static member.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(pkColumns = { "poiListId" }, type = ResultSetTable.class)
@DatabaseTable("PoiList")
public class PoiList extends BaseModel {

	private static final long serialVersionUID = -1044739724700502185L;
	// This single formatter instance, using the pattern year-month-day hour:minute, is shared by
	// every caller.
	public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	// Declared as an Integer and starts as null, so a list that has no id yet can be told apart
	// from one with id 0.
	private Integer poiListId = null;
	private String poiListName;
	private int userId;
	private int sequence;
	private int guideId;
	// Held as the Language enum, not as its string key.
	private Language language;

	public PoiList() {
		super();
	}

	public Integer getPoiListId() {
		return poiListId;
	}

	public void setPoiListId(Integer poiListId) {
		this.poiListId = poiListId;
	}

	public String getPoiListName() {
		return poiListName;
	}

	public void setPoiListName(String poiListName) {
		this.poiListName = poiListName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getGuideId() {
		return guideId;
	}

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

}
