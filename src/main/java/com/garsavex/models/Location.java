/*
 * Maps one row of the Location table in the guides database, together with its related texts,
 * facts, media, chapters, reviews and flat hierarchy. The mapper keys rows on locationId plus
 * parentId. The per-language getters narrow a held relation result set through
 * languageDependentRelation, and some go on to filter or pick one row from it. The plain columns
 * have getters and setters, along with a few derived checks: position, premium partner and
 * destination. FieldStringifyer turns field values into strings for the mapper, with booleans
 * written as "1" and "0".
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.FieldStringifyer;
import com.garsavex.database.or.GroupByFields;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;
import com.garsavex.database.or.annotations.Relationship;
import com.garsavex.database.or.annotations.Relationship.ForeignKey;
import com.garsavex.database.or.annotations.Relationship.RelationShipType;

import java.util.List;

@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(pkColumns = { "locationId", "parentId" }, type = ResultSetTable.class)
@DatabaseTable("Location")
public class Location extends BaseModel implements FieldStringifyer {
	
	private static final long serialVersionUID = 8535719477789251527L;
	// Holds a value for the mediaSourceType column.
	public static final String MEDIA_SOURCE_TYPE_IMAGE = "image";
	
	private int locationId;
	private int parentId;
	private int votes;
	private int addedToTripCount;
	private int categoryId;
	private boolean hasImage;
	private double latitude;
	private double longitude;
	private int elevation;
	private String mediaSourceType;
	private String mediaSourceAuthor;
	private int ltpLevel;
	private int categorySubId;

	// Joins on locationId only, so the linked rows cover every language; getFlatHierarchy picks
	// one language afterwards.
	@Relationship(type = RelationShipType.HAS_ONE, foreign = FlatLocationHierarchy.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
	private ResultSet<FlatLocationHierarchy> flatHierarchy;

	// Holds texts in every language; getTexts narrows them to a single language on request.
	@Relationship(type = RelationShipType.ONE_TO_MANY, foreign = Texts.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
	private ResultSet<Texts> texts; 

	@Relationship(type = RelationShipType.ONE_TO_MANY, foreign = Fact.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
    private ResultSet<Fact> facts;

	@Relationship(type = RelationShipType.ONE_TO_MANY, foreign = LocationMedia.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
	private ResultSet<LocationMedia> locationMedia;

	@Relationship(type = RelationShipType.ONE_TO_MANY, foreign = Chapter.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
	private ResultSet<Chapter> chapters;

	// Unlike the other relations, this is held as a plain List and is returned without language
	// filtering.
	@Relationship(type = RelationShipType.ONE_TO_MANY, foreign = Review.class, foreignKeys = { @ForeignKey(foreignName = "locationId", localName = "locationId") }, orderBy = {})
	private List<Review> reviews;
	
	// This is the shared step for the per-language getters: it adds a condition on the related
	// rows' "language" column and returns the narrowed set. A null relation (never loaded or set)
	// gives null rather than a search.
	private <T> ResultSet<T> languageDependentRelation(ResultSet<T> resultSet, Language language) throws OrMapperException {
		return (resultSet == null) ? null : resultSet.search (new SelectionArguments().add ("language", language));
	}

	public void setTexts(ResultSet<Texts> texts) {
		this.texts = texts;
	}

	// Takes the first text row for the language and closes the narrowed set before returning that
	// row. The caller gets a single object, not a set to manage.
	public Texts getTexts(Language language) throws OrMapperException {
		ResultSet<Texts> rs = languageDependentRelation(texts, language);
		Texts texts = rs.get(0);
		rs.close();
		return texts;
	}

	public void setFacts(ResultSet<Fact> facts) {
		this.facts = facts;
	}

	// Returns the narrowed set itself, left open, so the caller owns it.
	public ResultSet<Fact> getFacts(Language language) throws OrMapperException {
		return languageDependentRelation(facts, language);
	}

	public void setLocationMedia(ResultSet<LocationMedia> locationMedia) {
		this.locationMedia = locationMedia;
	}

	// Returns every media row regardless of type or language; getLocationImages filters it by
	// type.
	public ResultSet<LocationMedia> getLocationMedia() throws OrMapperException {
		return locationMedia;
	}

	public void setChapters(ResultSet<Chapter> chapters) {
		this.chapters = chapters;
	}

	// The result set is returned through its List type, and it stays open.
	public List<Chapter> getChapters(Language language) throws OrMapperException {
		return languageDependentRelation(chapters, language);
	}

	// Narrows twice, first by language and then by "typeId" equal to type, and returns the first
	// match.
	public Chapter getChapter(Language language, int type) throws OrMapperException {
		return languageDependentRelation(chapters, language).search(new SelectionArguments().add("typeId", type)).first();
	}

	public List<Review> getReviews() {
		return reviews;
	}

	public void setReviews(List<Review> reviews) {
		this.reviews = reviews;
	}

	// Works like getTexts: it filters by language, takes row 0, then closes the narrowed set.
	public FlatLocationHierarchy getFlatHierarchy(Language language) throws OrMapperException {
		ResultSet<FlatLocationHierarchy> rs = languageDependentRelation(flatHierarchy, language);
		FlatLocationHierarchy ret = rs.get(0);
		rs.close();
		return ret;
	}

	public void setFlatHierarchy(ResultSet<FlatLocationHierarchy> flatHierarchy) {
		this.flatHierarchy = flatHierarchy;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public int getAddedToTripCount() {
		return addedToTripCount;
	}

	public void setAddedToTripCount(int addedToTripCount) {
		this.addedToTripCount = addedToTripCount;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public boolean getHasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}
	
	// Treats a location as placed when either coordinate is non-zero. For example, latitude 0 with
	// longitude 13.4 counts as placed, while 0 and 0 counts as no position.
	public boolean hasPosition () {
		return longitude != 0 || latitude != 0;
	}
	
	public String getMediaSourceType() {
		return mediaSourceType;
	}
	
	public void setMediaSourceType(String mediaSourceType) {
		this.mediaSourceType = mediaSourceType;
	}
	
	public String getMediaSourceAuthor() {
		return mediaSourceAuthor;
	}
	
	public void setMediaSourceAuthor (String mediaSourceAuthor) {
		this.mediaSourceAuthor = mediaSourceAuthor;
	}

	public int getLtpLevel() {
		return ltpLevel;
	}

	// Any positive ltpLevel counts; 0 or a negative value does not.
	public boolean isPremiumPartner() {
		return ltpLevel > 0;
	}
	
	// Compares categorySubId against 10 inclusively, so a value of 10 counts as a destination and
	// 11 does not.
	public boolean isDestination() {
		return categorySubId <= 10 ;
	}

	public void setLtpLevel(int ltpLevel) {
		this.ltpLevel = ltpLevel;
	}
	
	public int getCategorySubId() {
		return categorySubId;
	}

	public void setCategorySubId(int categorySubId) {
		this.categorySubId = categorySubId;
	}

	// Equality uses locationId alone and ignores parentId, so two rows that share a locationId
	// compare equal even when their parentId differs.
	@Override
	public boolean equals(Object o) {
		return o != null
				&& o instanceof Location
				&& ((Location) o).locationId == locationId;
	}

	@Override
	public int hashCode() {
		// Uses locationId directly as the hash, which keeps it consistent with equals.
		return locationId;
	}

	@Override
	public String toString() {
		return "Location(" + locationId + ")";
	}

	@Override
	public String toString(String fieldName, Object fieldValue) {
		if (fieldValue instanceof Boolean)
			return (Boolean) fieldValue ? "1" : "0";
		else if (fieldValue != null)
			return fieldValue.toString();
		return null;
	}
	
	// Keeps only the rows whose mediaTypeId equals LocationMedia.MEDIA_TYPE_ID_IMAGE and sorts
	// them by seqOrder ascending.
	public ResultSet<LocationMedia> getLocationImages () throws OrMapperException {
		SelectionArguments selArgs = new SelectionArguments();
		selArgs.add ("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE);
		return locationMedia.search (selArgs, new OrderByFields().add ("seqOrder"));
	}
	
	// Applies the same image filter and seqOrder sort, then also groups by mediaUrl so that rows
	// sharing a URL collapse into one.
	public ResultSet<LocationMedia> getLocationImagesGrouped () throws OrMapperException {
		SelectionArguments selArgs = new SelectionArguments();
		selArgs.add ("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE);
		return locationMedia.search (selArgs, new OrderByFields().add ("seqOrder"), new GroupByFields().add("mediaUrl"), -1);
	}

}
