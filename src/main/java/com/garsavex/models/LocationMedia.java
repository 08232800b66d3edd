/*
 * Maps one row of the LocationMedia table: a media reference with its type, author, source,
 * prefetch level and position. Rows are keyed on guideId, tripId, locationId and mediaUrl
 * together, so one URL can appear once per guide, trip and location. Location reads these rows,
 * filtering on mediaTypeId, sorting by seqOrder and grouping by mediaUrl.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(pkColumns = { "guideId", "tripId", "locationId", "mediaUrl" }, type = ResultSetTable.class)
@DatabaseTable("LocationMedia")
public class LocationMedia extends BaseModel {

	private static final long serialVersionUID = -7145564965065103623L;
	// These are compared against the mediaTypeId column; Location uses the image value to select
	// images.
	public static int MEDIA_TYPE_ID_IMAGE = 1;
	public static int MEDIA_TYPE_ID_VIDEO = 2;

	private int guideId;
	private int tripId;
	private int locationId;
	private int mediaTypeId;
	// Part of the key, and Location groups on it to remove repeated images.
	private String mediaUrl;
	private String mediaAuthor;
	private String mediaSource;
	private int prefetchLevel;
	// Location sorts on this when listing images, with lower values first.
	private int seqOrder;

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

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getMediaTypeId() {
		return mediaTypeId;
	}

	public void setMediaTypeId(int mediaTypeId) {
		this.mediaTypeId = mediaTypeId;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getMediaAuthor() {
		return mediaAuthor;
	}

	public void setMediaAuthor(String mediaAuthor) {
		this.mediaAuthor = mediaAuthor;
	}

	public String getMediaSource() {
		return mediaSource;
	}

	public void setMediaSource(String mediaSource) {
		this.mediaSource = mediaSource;
	}

	public int getPrefetchLevel() {
		return prefetchLevel;
	}

	public void setPrefetchLevel(int prefetchLevel) {
		this.prefetchLevel = prefetchLevel;
	}

	public int getSeqOrder() {
		return seqOrder;
	}

	public void setSeqOrder(int seqOrder) {
		this.seqOrder = seqOrder;
	}

}
