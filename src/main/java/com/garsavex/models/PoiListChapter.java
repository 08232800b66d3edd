/*
 * Maps each row of a DISTINCT view into a chapter object. The view joins category-location
 * mappings, locations, localized location text and POI list items. Each chapter reached through a
 * POI list therefore also carries that list's id and the item's sequence. All accessors and
 * behaviour come from ServerSideChapter. Only the row source differs: this view also selects
 * pli.sequence and pli.poilistid, but does not select the view ids that feed ServerSideChapter's
 * parent, child and position columns.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * Joining poilistitem on locationId alone yields one row per list that contains the location.
 * DISTINCT collapses only rows that are identical in every selected column.
 */
@DatabaseResultSource(pkColumns = {"guideId","parentViewId","currentViewId","childViewId","language"}, type = ResultSetView.class)
@DatabaseView("SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
        "           ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
        "           clm.listTypeId as itemType,\n" +
        "           clm.childViewId as childViewId,\n" +
        "           clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
        "           l.locationId as locationId, l.parentId as parentId,\n" +
        "           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n" +
        "           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
        "           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
        "           l.categorySubId as categorySubId, l.elevation as elevation,\n" +
        "           l.added_to_trip_count as addedToTripCount,\n" +
        "           pli.sequence,\n" +
        "           pli.poilistid\n" +
        "    FROM categoryLocationMapping clm\n" +
        "    JOIN location l ON clm.childViewId = l.locationId\n" +
        "    JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language\n" +
        "    JOIN poilistitem pli on pli.locationId = l.locationId"
)
@Database(DatabaseManager.DatabaseType.GUIDES)
public class PoiListChapter extends ServerSideChapter {

    // Serialization version for this subclass.
    private static final long serialVersionUID = 5539374679317862382L;

}
