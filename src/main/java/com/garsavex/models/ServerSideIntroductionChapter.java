/*
 * Loads chapter rows from a fixed join of category mappings, locations and their names in the
 * mapping's language. Each row gets the Location whose id equals its currentViewId. The chapter
 * acts as its own single child, and getLocation hands out that related location and closes the
 * related result set.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.database.or.annotations.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * This query has no where marker. It keeps the real parentViewId, currentViewId, ancestorViewId,
 * possibleChildCount and position from categoryLocationMapping. Its inner joins drop any mapping
 * row whose child has no location row or no name in the mapping's language.
 */
@DatabaseResultSource(type = ResultSetView.class,
		pkColumns = {"guideId", "parentViewId", "currentViewId", "childViewId", "language"})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseView(value = "SELECT ll.name as title, ll.categorySubName as categorySubName,\n" +
          "               ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
          "               clm.listTypeId as itemType,\n" +
          "               clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,\n" +
          "               clm.currentViewId as currentViewId, clm.childViewId as childViewId,\n" +
          "               clm.guideId as guideId, clm.language as language,\n" +
          "               clm.count as possibleChildCount, clm.seqOrder as position,\n" +
          "               l.locationId as locationId, l.parentId as parentId,\n" +
          "               l.categoryId as categoryId, l.votes as votes,\n" +
          "               l.added_to_trip_count as addedToTripCount,\n" +
          "               l.hasImage as hasImage,\n" +
          "               l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
          "               l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
          "               l.categorySubId as categorySubId, l.elevation as elevation,\n" +
          "               clm.tripId as tripId\n" +
          "        FROM categoryLocationMapping clm\n" +
          "        JOIN location l ON clm.childViewId = l.locationId\n" +
          "        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language")
public class ServerSideIntroductionChapter extends ServerSideChapter {

	private static final long serialVersionUID = -2129152361768083305L;

	// HAS_ONE link that matches Location.locationId against this chapter's currentViewId, not
	// childViewId. It therefore points at the current view's location rather than at the child
	// location the row's title comes from.
	@Relationship(foreign = Location.class,
			foreignKeys = @Relationship.ForeignKey(foreignName= "locationId",
					localName = "currentViewId"),
			orderBy = {},
			type = Relationship.RelationShipType.HAS_ONE)
	private ResultSet<Location> introductionLocation;

	// Reads the first related location before closing the set, so the value is taken while the set
	// is still open. getIntroductionLocation returns the same set without closing it.
	@Override
	public Location getLocation() {
		Location location = introductionLocation.get(0);
		introductionLocation.close();
		return location;
	}

	public List<Location> getIntroductionLocation() {
		return introductionLocation;
	}

	public void setIntroductionLocation(ResultSet<Location> introductionLocation) {
		this.introductionLocation = introductionLocation;
	}

	// Returns a fresh one-element list holding this chapter, so code that walks child chapters
	// treats an introduction as its own only child. No query runs.
	@Override
	public List<? extends ServerSideChapter> getChildChapters() throws OrMapperException {
		List<ServerSideIntroductionChapter> chapterList = new ArrayList<ServerSideIntroductionChapter>();
		chapterList.add(this);
		return chapterList;
	}
}
