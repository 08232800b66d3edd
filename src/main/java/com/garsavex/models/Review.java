/*
 * Row model of the LocationReviews table in the GUIDES database, keyed by reviewId alone;
 * locationId links the review to its location. CREATION_TIME_FORMAT is public and static, so one
 * instance is shared by every user of the class.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A user's review of a location. Reviews have no language.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "reviewId" })
@DatabaseTable("LocationReviews")
public class Review extends BaseModel {

	private static final long serialVersionUID = 3764218953365081297L;
	// Formats to the minute on a 24-hour clock; seconds are dropped.
	public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	// The only primary-key column; two Review objects with the same reviewId stand for one row.
	private int reviewId;
	private int locationId;
	private int authorId;
	// Held as a separate field next to authorId; setting one never changes the other.
	private String authorName;
	// Stored as text; nothing here parses it or checks it against CREATION_TIME_FORMAT.
	private String creationTime;
	private String reviewText;

	public Review() {
	}

	public int getReviewId() {
		return reviewId;
	}

	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}
}
