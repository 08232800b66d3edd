/*
 * Table row model for the purchase state of a guide in one trip and language, with timestamps for
 * the guide, map, node index and photo data. It implements FieldStringifyer, so field values are
 * turned into strings with dates as Unix seconds and the state enum as its ordinal. Guide's view
 * reads the state column as purchaseState.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.FieldStringifyer;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

import java.util.Date;

/**
 * One row per guide, trip and language.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "guideId", "tripId", "language" })
@DatabaseTable("GuidePurchaseStates")
public class GuidePurchaseState extends BaseModel implements FieldStringifyer {
	private static final long serialVersionUID = 6135829664594177337L;

	private int guideId;
	private int tripId;
	private Language language;
	private PurchaseState state;
	private Date timestampGuide;
	private Date timestampMap;
	private Date timestampNodeIndex;
	private Date timestampPhotos;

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

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Language getLanguage() {
		return language;
	}

	public void setState(PurchaseState state) {
		this.state = state;
	}

	public PurchaseState getState() {
		return state;
	}

	public Date getTimestampGuide() {
		return timestampGuide;
	}

	public Date getTimestampMap() {
		return timestampMap;
	}

	public Date getTimestampPhotos() {
		return timestampPhotos;
	}

	public Date getTimestampNodeIndex() {
		return timestampNodeIndex;
	}

	public void setTimestampGuide(Date timestampGuide) {
		this.timestampGuide = timestampGuide;
	}

	public void setTimestampMap(Date timestampMap) {
		this.timestampMap = timestampMap;
	}

	public void setTimestampPhotos(Date timestampPhotos) {
		this.timestampPhotos = timestampPhotos;
	}

	public void setTimestampNodeIndex(Date timestampNodeIndex) {
		this.timestampNodeIndex = timestampNodeIndex;
	}

	@Override
	public String toString(String fieldName, Object fieldValue) {
		// Dates become whole seconds since the epoch, with milliseconds dropped, so a getTime of
		// 90500 gives "90". Null stays null. Any other value uses its own toString, which for
		// PurchaseState is the ordinal.
		return fieldValue instanceof Date ? Long.toString(((Date) fieldValue).getTime() / 1000) : (fieldValue != null ? fieldValue.toString()
				: null);
	}

	// toString gives the ordinal, so PREVIEW is "0", PREMIUM "1", BASIC_FREE "2" and BASIC_PAID
	// "3"; reordering or inserting constants changes these strings.
	public static enum PurchaseState {
		PREVIEW, PREMIUM, BASIC_FREE, BASIC_PAID;

		@Override
		public String toString() {
			return Integer.toString(ordinal());
		}

	}

	// Only BASIC_FREE and PREVIEW count as free; null gives false.
	public static boolean isFree(PurchaseState purchaseState) {
		return purchaseState == PurchaseState.BASIC_FREE || purchaseState == PurchaseState.PREVIEW;
	}

}
