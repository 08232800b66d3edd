/*
 * Marks a class as mapped to hand-written SQL rather than a table, and holds a set of SQL strings
 * for such views. ResultSetView reads value() through getAnnotation, which works only because
 * retention is RUNTIME, and wraps it unless nowrap() is true. Fields declared in an annotation
 * type are implicitly final, so these strings are compile-time constants and can be passed as the
 * annotation's value, e.g. @DatabaseView(DatabaseView.sql_guide_list). Several of them hold
 * textual tokens ($WHERE_CLAUSE$, ^1, ^2, ^3), and nothing in this annotation replaces those
 * tokens.
 */
package com.garsavex.database.or.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to mark your class as an OR Mapped
 * database "view."  We all love specifying SQL by hand,
 * aren't we just like that!
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DatabaseView {
  // The inner query counts GuideLocationMapping rows per locationId and keeps only the locations
  // mapped exactly once, because of HAVING count = 1 on the alias. It then joins back to the
  // mapping for that single guideId and tripId, and to Location for every location column. For
  // example, a location mapped to two guides has count 2 and is dropped, while one mapped only to
  // guide A yields one row carrying A's ids.
  public static String sql_deleteable_guide_locations = "SELECT gm.guideId, gm.tripId, location.* FROM (  SELECT count(*) as count, locationId FROM GuideLocationMapping  GROUP BY locationId  HAVING count = 1  ) deleteables  JOIN GuideLocationMapping gm ON gm.locationId = deleteables.locationId  JOIN Location ON Location.locationId = gm.locationId";

  // placeholders: ^1 the location ids, ^2 the parent view id, ^3 the ancestor view id
  public static String sql_favorite_places_chapter =
      "SELECT ll.name as title, ll.description as text, " +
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
      " WHERE glm.locationId in ( ^1 ) ";

  //the location id's of all the POI's  
  public static String sql_poi_list_chapter = 
      "SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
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
      "    JOIN poilistitem pli on pli.locationId = l.locationId";

  //the location id's of all the guides chapters...
  public static String sql_server_side_chapter =
      "SELECT ll.name as title, ll.categorySubName as categorySubName,\n" +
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
      "        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language";

  // The inner query drops rows whose categorySubName is NULL, and the outer DISTINCT keeps one row
  // per (name, id) pair. Two locations in sub-category id 5 named X give a single row X/5, but the
  // same id named in two languages gives two rows. Columns such as guideId and language are not in
  // the outer select list, yet they stay visible to any condition written after the closing
  // parenthesis.
  public static String sql_server_side_chapter_child_categories =
      "SELECT distinct categorySubName as value, categorySubId as id FROM (" +
      "  SELECT ll.categorySubName as categorySubName," +
      "  l.categorySubId as categorySubId," +
      "  clm.parentViewId as parentViewId," +
      "  clm.currentViewId as currentViewId," +
      "  clm.childViewId as childViewId," +
      "  clm.guideId as guideId," +
      "  clm.tripId as tripId," +
      "  clm.language as language," +
      "  l.locationId as locationId" +
      "  FROM categoryLocationMapping clm" +
      "  JOIN location l ON clm.childViewId = l.locationId" +
      "  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language" +
      "  WHERE ll.categorySubName IS NOT NULL " +
      ") ";


  // The LEFT JOIN to locationfacts matches on both location and language, so a location with no
  // facts still appears with NULL fact name, id and value. DISTINCT then collapses these rows, for
  // example many fact-less locations into one all-NULL row. ORDER BY id sorts by fact type id, and
  // SQLite sorts NULLs first in ascending order, so that all-NULL row comes first. $WHERE_CLAUSE$
  // sits after the subquery, so a filter there can refer to inner columns like guideId.
  public static String sql_server_side_chapter_hardfacts_values =
      "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (" +
      "  SELECT ll.categorySubName as categorySubName," +
      "  l.categorySubId as categorySubId," +
      "  clm.parentViewId as parentViewId," +
      "  clm.currentViewId as currentViewId," +
      "  clm.childViewId as childViewId," +
      "  clm.guideId as guideId," +
      "  clm.tripId as tripId," +
      "  clm.language as language," +
      "  lf.typeId as factTypeId," +
      "  lf.type as factName," +
      "  lf.value as factValue," +
      "  l.locationId as locationId" +
      "  FROM categoryLocationMapping clm" +
      "  JOIN location l ON clm.childViewId = l.locationId" +
      "  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language" +
      "  LEFT JOIN locationfacts lf ON lf.locationid=l.locationid and ll.language = lf.language ) $WHERE_CLAUSE$" +
      "  ORDER BY id ";


  // The inner LEFT JOIN to locationfacts lets $WHERE_CLAUSE$ test fact columns, but it repeats a
  // location once per fact. The inner select has no fact columns, so DISTINCT folds those copies:
  // three facts give three identical rows, which become one. The outer query joins locationfacts
  // again after ^1, and the outer DISTINCT folds the copies once more. parentViewId and
  // currentViewId are replaced by a fixed literal, and ancestorViewId, position and
  // possibleChildCount are not passed outward.
  public static String sql_server_side_chapter_filter =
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
      "      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid ^1";


  // The query starts from guidepurchasestates and uses only LEFT JOINs, so every purchase-state
  // row appears even when no location or language row exists. The name is coalesce(gmd.value,
  // ll.name): a guide_name metadata value of Custom wins over a language name of Paris, and
  // without metadata the result is Paris. The purchase-mapping and metadata joins compare against
  // ll.language, so when no language row matched they never match either.
  public static String sql_guide_list =
      "SELECT DISTINCT \n" +
      "l.locationId as locationId, gps.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes,  \n" +
      "l.added_to_trip_count as addedToTripCount, l.hasImage as hasImage,  l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  \n" +
      "l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  l.categorySubId as categorySubId, l.elevation as elevation,\n" +
      "coalesce(gmd.value,ll.name) as name, \n" +
      "ll.language as language,\n" +
      "gps.state as purchaseState, gpm.inAppPurchaseId as inAppProductId,  gpm.partnerId as partnerId  \n" +
      "FROM guidepurchasestates gps\n" +
      "LEFT JOIN location l ON l.locationId = gps.guideId  \n" +
      "LEFT JOIN locationlanguage ll ON ll.locationId = gps.guideId and ll.language=gps.language\n" +
      "LEFT JOIN guidepurchasemapping gpm ON gpm.guideId = gps.guideId AND gpm.tripId = gps.tripId AND gpm.language = ll.language  \n" +
      "LEFT JOIN guidemetadata gmd ON gmd.guideId = gps.guideId AND gmd.tripId = gps.tripId  AND gmd.language = ll.language and  gmd.key='guide_name'\n"
      ;


  // All joins are inner joins and there is no language or guide filter, so each location appears
  // once per guide mapping and per language. For example, a location in two guides with names in
  // three languages yields six rows, and a location with no LocationLanguage row yields none.
  public static String sql_guide_locations =

      "    SELECT glm.guideid as guideId, glm.tripid as tripId, ll.name as name, ll.categorySubName as categorySubName,\n" +
      "           ll.language as language, l.locationId as locationId, l.parentId as parentId,\n" +
      "           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n" +
      "           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
      "           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
      "           l.categorySubId as categorySubId, l.elevation as elevation\n" +
      "      FROM location l\n" +
      "      JOIN GuideLocationMapping glm ON l.locationId = glm.locationId\n" +
      "      JOIN LocationLanguage ll ON ll.locationId = l.locationId"
      ;


  // LocationLanguage is joined three times, for the city, region and country names. Region and
  // country must match the city's language, so every row carries all three names in one language.
  // If a city has English and German names but its region has only English, only the English row
  // survives the inner joins.
  public static String sql_flat_location_hierarchy =
      "SELECT flh.locationId as locationId, flh.cityId as cityId,\n" +
      "           flh.regionId as regionId, flh.countryId as countryId,\n" +
      "           city.language as language,\n" +
      "           city.name as cityName,\n" +
      "           region.name as regionName,\n" +
      "           country.name as countryName\n" +
      "         FROM FlatLocationHierarchy flh\n" +
      "         JOIN LocationLanguage city ON flh.cityId = city.locationId\n" +
      "         JOIN LocationLanguage region ON flh.regionId = region.locationId\n" +
      "                                     AND region.language = city.language\n" +
      "         JOIN LocationLanguage country ON flh.countryId = country.locationId\n" +
      "                                     AND country.language = city.language";


  // Grouping by all seven selected columns works like DISTINCT over them, collapsing duplicate
  // osmdata rows. $WHERE_CLAUSE$ sits before GROUP BY, so any filter applies to raw rows before
  // they are merged.
  public static String sql_osm_data =
      "SELECT \n" +
      "    od.osmDataId osmDataId,\n" +
      "    od.locationId as locationId,\n" +
      "    od.typeId as typeId,\n" +
      "    od.name as name,\n" +
      "    od.normalizedName as normalizedName,\n" +
      "    od.latitude as latitude,\n" +
      "    od.longitude as longitude \n" +
      "FROM osmdata od \n" +
      "$WHERE_CLAUSE$ \n" +
      "GROUP BY\n" +
      "    od.osmDataId,\n" +
      "    od.locationId,\n" +
      "    od.typeId,\n" +
      "    od.name,\n" +
      "    od.normalizedName,\n" +
      "    od.latitude,\n" +
      "    od.longitude\n";

  // The street-number join matches on both osmDataId and locationId. Latitude and longitude come
  // from osmstreetnumber, not osmdata, so an osmdata row without street numbers gives one row with
  // NULL number and NULL coordinates. A street with three numbers gives three rows.
  public static String sql_osm_street_number =
      "SELECT \n" +
      "    od.osmDataId osmDataId,\n" +
      "    od.locationId as locationId,\n" +
      "    od.typeId as typeId,\n" +
      "    od.name as name,\n" +
      "    od.normalizedName as normalizedName,\n" +
      "    osn.number as number,\n" +
      "    osn.latitude as latitude,\n" +
      "    osn.longitude as longitude \n" +
      "FROM osmdata od \n" +
      "LEFT JOIN osmstreetnumber osn ON od.osmDataId = osn.osmDataId AND od.locationId = osn.locationId \n" +
      "$WHERE_CLAUSE$ \n" +
      "GROUP BY\n" +
      "    od.osmDataId,\n" +
      "    od.locationId,\n" +
      "    od.typeId,\n" +
      "    od.name,\n" +
      "    od.normalizedName,\n" +
      "    osn.number,\n" +
      "    osn.latitude,\n" +
      "    osn.longitude\n";

  // The inner query lists boundary names per osmDataId, ordered by adminLevel descending, and the
  // outer GROUP BY joins them with ', ' through group_concat. For example, boundaries A at level 8
  // and B at level 4 feed in as A then B, giving A, B. The LEFT JOIN can give a NULL name, which
  // group_concat skips, so a mapping with no matching boundary yields a NULL boundaryName.
  public static String sql_osm_data_boundary =
      "SELECT\n" +
      "    osmDataId,\n" +
      "    locationId,\n" +
      "    group_concat( boundaryName, ', ') as boundaryName\n" +
      "FROM (\n" +
      "    SELECT\n" +
      "      odbm.osmDataId as osmDataId,\n" +
      "      odbm.locationId as locationId,\n" +
      "      ob.name as boundaryName\n" +
      "    FROM OsmDataBoundaryMapping odbm\n" +
      "    LEFT JOIN OsmBoundary ob ON odbm.boundaryId = ob.boundaryId AND odbm.locationId = ob.locationId\n" +
      "    $WHERE_CLAUSE$ \n" +
      "    ORDER BY\n" +
      "      odbm.osmDataId,\n" +
      "      ob.adminLevel DESC\n" +
      "    )\n" +
      "GROUP BY\n" +
      "  osmDataId,\n" +
      "  locationId";


  /**
   * Get the body of the view.  So if you define this as:
   *
   * <pre>
   * <code>
   * &#64;DatabaseView("select bar from foo")
   * public class Bar{
   *    public int bar;
   * }
   * </code>
   * </pre>
   *
   * You will get the select back for the Researsource view and all will be well.
   *
   * @return The sql body statement for the results set
   */
  String value();
  /**
   * Use this to force us to leave the statment alone we pass in, you might for example
   * pass in a combind a query like:
   * 
   * "SELECT DISTINCT name from x union SELECT distinct name from z;"
   * 
   * which you might want to do as opposed to carrying around two different tables!
   * 
   * @return true to nowrap the sql with anything we'll just execute it
   */
  boolean nowrap() default false;

}
