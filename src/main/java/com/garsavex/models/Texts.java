/*
 * Row model of the LocationLanguage table in the GUIDES database; locationId and language together
 * form the primary key, so a location has one set of these texts per language. The setters store
 * values as given, null included.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * The texts of a location in one language.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "locationId", "language" })
@DatabaseTable("LocationLanguage")
public class Texts extends BaseModel {

	private static final long serialVersionUID = 2518834407326154914L;

	// With language, part of the primary key of the row.
	private int locationId;
	private Language language;
	private String name;
	private String description;
	private String teaser;
	// Name of the location's subcategory, held as text in this row.
	private String categorySubName;
	// Held as a single string as read from the row; nothing here splits it or builds it.
	private String parentsName;
	// Only the id; no author name is held here, unlike Review.
	private int authorId;

	public Texts() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Never null: a missing description is the empty text.
	public String getDescription() {
		// Only getDescription guards against null, so getName, getTeaser and the other String
		// getters still return null when their field was never set.
		return description == null ? "" : description;
	}

	// Stores null as given; the fallback happens only on read, so the field itself can stay null.
	public void setDescription(String description) {
		this.description = description;
	}

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getCategorySubName() {
		return categorySubName;
	}

	public void setCategorySubName(String categorySubName) {
		this.categorySubName = categorySubName;
	}

	public String getParentsName() {
		return parentsName;
	}

	public void setParentsName(String parentsName) {
		this.parentsName = parentsName;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}
}
