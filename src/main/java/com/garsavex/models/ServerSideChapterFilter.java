/*
 * Maps rows of a chapter query on the guides database into ServerSideChapter objects. The SQL
 * lives in the class annotation, and the class has no Java logic of its own. Each row pairs a
 * categoryLocationMapping entry with its location and with the location's name in the mapping's
 * language. The $WHERE_CLAUSE$ marker sits inside the inner query, so any supplied filter narrows
 * the mapping rows before the outer query fixes the view ids and removes duplicates.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * The outer SELECT sets both parentViewId and currentViewId to the constant 1000000117 on every
 * row. Of the five pkColumns, only guideId, childViewId and language can therefore tell rows
 * apart. The DISTINCT merges rows that differed only in those two ids, or in ancestorViewId,
 * possibleChildCount and position, which the inner query computes and the outer one drops. Neither
 * locationfacts join adds a selected column: the inner one only matters to the filter condition,
 * and the extra rows from the outer one collapse under DISTINCT. The ^2 and ^1 markers sit after
 * the inner filter and at the very end.
 */
@DatabaseResultSource(type = ResultSetView.class,
		pkColumns = {"guideId", "parentViewId", "currentViewId", "childViewId", "language"})
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseView(nowrap = true,
                value =
                " SELECT DISTINCT\n" +
                "              subquery.title, subquery.categorySubName, subquery.contentSourceId, subquery.listItemTypeId,\n" +
                "              subquery.itemType,\n" +
                "              1000000117 as parentViewId,\n" +
                "              1000000117 as currentViewId,\n" +
                "              subquery.childViewId, subquery.guideId, subquery.tripId, subquery.language, subquery.locationId,\n" +
                "              subquery.parentId, subquery.categoryId, subquery.votes, subquery.addedToTripCount, subquery.hasImage,\n" +
                "              subquery.latitude, subquery.longitude, subquery.mediaSourceType, subquery.mediaSourceAuthor, subquery.ltpLevel,\n" +
                "              subquery.categorySubId, subquery.elevation\n" +
                "          FROM (\n" +
                "          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
                "                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                "                 clm.listTypeId as itemType,\n" +
                "                 clm.ancestorViewId as ancestorViewId,\n" +
                "                 clm.parentViewId as parentViewId,\n" +
                "                 clm.currentViewId as currentViewId,\n" +
                "                 clm.childViewId as childViewId,\n" +
                "                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
                "                 clm.count as possibleChildCount, clm.seqOrder as position,\n" +
                "                 l.locationId as locationId, l.parentId as parentId,\n" +
                "                 l.categoryId as categoryId, l.votes as votes,\n" +
                "                 l.added_to_trip_count as addedToTripCount,\n" +
                "                 l.hasImage as hasImage,\n" +
                "                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                "                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                "                 l.categorySubId as categorySubId, l.elevation as elevation\n" +
                "          FROM categoryLocationMapping clm\n" +
                "          JOIN location l ON clm.childViewId = l.locationId\n" +
                "          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language\n" +
                "          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid\n" +
                "          $WHERE_CLAUSE$\n" +
                "          ^2\n" +
                "          ) as subquery\n" +
                "      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid ^1")
public class ServerSideChapterFilter extends ServerSideChapter {
	static final long serialVersionUID = -2562425236057644835L;

}
