/*
 * Describes, through annotations the database mapper reads, a chapter built from an SQL view. The
 * view joins a guide's mapped locations with their location and per-language rows, limited to the
 * ids put in place of ^1. Each row gets the fixed currentViewId 1000000103, the location as
 * childViewId, and ^2 and ^3 as parent and ancestor view ids.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * Position is 0 minus votes, so ascending order by position puts the most-voted places first: 12
 * votes gives -12, which sorts before 5 votes at -5.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = { "guideId", "parentViewId", "currentViewId", "childViewId", "language" })
@DatabaseView("SELECT ll.name as title, ll.description as text, " +
	" ll.categorySubName as categorySubName, " +
	" ll.authorid as contentSourceId, " +
	" 1 as listItemTypeId, 1 as itemType, " +
	" ^3 as ancestorViewId, ^2 as parentViewId, " +
	" 1000000103 as currentViewId, glm.locationId as childViewId, " +
	" glm.guideId as guideId, glm.tripId as tripId, ll.language as language, " +
	" 0 as possibleChildCount, 0 - l.votes as position, " +
	" l.locationId as locationId, l.parentId as parentId, " +
	" l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage, " +
	" l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, " +
	" l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, " +
	" l.categorySubId as categorySubId, l.elevation as elevation " +
    " FROM guidelocationmapping glm " + 
    " JOIN location l ON glm.locationId = l.locationId " + 
    " JOIN locationlanguage ll ON glm.locationId = ll.locationId " +
    " WHERE glm.locationId in ( ^1 ) ")
public class FavoritePlacesChapter extends ServerSideChapter
{
	private static final long serialVersionUID = 5539374679317862382L;

	// Same value as the literal currentViewId in the view above, so the two must change together.
	public static final int CHAPTER_ID = 1000000103;
}
