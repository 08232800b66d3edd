/*
 * Row model of the LocationChapters table in the GUIDES database; locationId, language and typeId
 * together form the primary key, so a location has at most one chapter of each type per language.
 * The getters and setters only read and write the fields.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * A chapter of a location in one language, such as its Wikipedia article (typeId 1). The chapter
 * text is HTML, stored deflated and Base64 encoded.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "locationId", "language", "typeId" })
@DatabaseTable("LocationChapters")
public class Chapter extends BaseModel {

	private static final long serialVersionUID = -6408373364711524970L;

	// With language and typeId, part of the primary key of the row.
	private int locationId;
	private Language language;
	private int typeId;
	// Returned exactly as stored, still deflated and Base64 encoded; callers must decode it before
	// showing the HTML.
	private String chapterText;
	private int authorId;
	private String url;

	public Chapter() {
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

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getChapterText() {
		return chapterText;
	}

	public void setChapterText(String chapterText) {
		this.chapterText = chapterText;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
