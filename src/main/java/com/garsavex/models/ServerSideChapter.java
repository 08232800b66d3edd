/*
 * Represents one node of a guide's chapter tree. Each node is mapped from a view row that joins
 * category-location mappings with the location and its localized text. A node is placed by its
 * parentViewId, currentViewId and childViewId plus guide, trip and language. The relationships
 * below shift these ids to load children, the parent, an introduction chapter, distinct child
 * categories and the guide. The mapper fills the fields and relationship result sets. Single-item
 * getters read row 0 and then close that result set. Fixed id ranges and category ids let callers
 * classify a chapter as essentials, trips, introduction or POI.
 */
package com.garsavex.models;

import com.garsavex.DataController;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.HoldsResultSetRowNumber;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.database.or.annotations.Relationship;
import com.garsavex.models.userdata.UserData;

import java.util.Iterator;
import java.util.List;

/**
 * The key spans guide, trip, language and the three view ids. ancestorViewId is selected but is
 * not part of the key.
 */
@DatabaseResultSource(pkColumns = {"guideId","tripId","parentViewId","currentViewId","childViewId","language"}, type = ResultSetView.class)
@DatabaseView("SELECT ll.name as title, ll.categorySubName as categorySubName,\n" +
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
               "        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND ll.language = clm.language"
       )
@Database(DatabaseManager.DatabaseType.GUIDES)
public class ServerSideChapter extends Location implements HoldsResultSetRowNumber {

    private static final long serialVersionUID = -5974331003630499398L;

    // Category ids for special top-level chapters. isInTrips and isInEssentials also accept these
    // ids minus SSC_LOCATION_OFFSET, for example 1000000106 - 1000000000 = 106.
    public static final int TRIPS_CATEGORY_ID = 1000000106;
    public static final int ESSENTIALS_CATEGORY_ID = 1000000104;
    public static final int INTRODUCTION_CATEGORY_ID = 1000000101;

    // Both bounds are inclusive. 1200000000 also equals TRIP_LOCATION_ID_SPACE_BEGIN, so that
    // single id satisfies both isInEssentials and isInTrips.
    public static final int ESSENTIAL_LOCATION_ID_SPACE_BEGIN = 1100000000;//inclusive
    public static final int ESSENTIAL_LOCATION_ID_SPACE_END = 1200000000;//inclusive

    public static final int FILTERED_RESULT_SET_CATEGORY_ID = 1000000117;

    // hasChildPOIs treats any location id below this as a point of interest rather than a chapter.
    public static final int SSC_LOCATION_OFFSET = 1000000000;
    public static final int TRIP_ID_OFFSET = 1400000000;

    public static final int TRIP_LOCATION_ID_SPACE_BEGIN = 1200000000;//inclusive

    public static final int TRIP_LOCATION_ID_SPACE_END = 1500000000;//inclusive

    public static final int TW_TRIP_INTRODUCTION_OFFSETS = 1300000000;

    public static final int MEDIA_LOCATION_ID_SPACE_BEGIN = 1600000000;

    // Ids are explicit and not contiguous (4 to 6 are absent), so use getId rather than ordinal()
    // when matching stored values.
    public enum ListItemType {
        CategoryListItem(0),
        LocationListItem(1),
        EssentialsQuestionsItem(2),
        EssentialsTextItem(3),
        GalleryParentItem(7),
        GalleryItem(8),
        POIDetailItem(9),
        WebViewItem(10);

        private int id;

        ListItemType(int id) { this.id = id; }

        public int getId() { return this.id; }

    }

    // Checks this row's childViewId, not its location or category id.
    public boolean hasIntroductionChapter(){
        boolean result = false;
        if (getChildViewId() == INTRODUCTION_CATEGORY_ID) {
            result = true;
        }
        return result;
    }

    // The id range is tested first, then the category in its full form or its short form 104. For
    // example, locationId 1150000000 gives true whatever the category.
    public boolean isInEssentials() {
        boolean result = false;
        int locationId = getLocationId();
        int categoryId = getCategoryId();

        if ((locationId >= ESSENTIAL_LOCATION_ID_SPACE_BEGIN)
                && (locationId <= ESSENTIAL_LOCATION_ID_SPACE_END)){
            result = true;
        }
        else if (categoryId == ESSENTIALS_CATEGORY_ID) {
            result = true;
        } else if (categoryId == 104) {
            result = true;
        }
        return result;
    }

    // Same scheme as isInEssentials, with range 1200000000 to 1500000000 and categories 1000000106
    // or 106.
    public boolean isInTrips() {
        boolean result = false;
        int locationId = getLocationId();
        int categoryId = getCategoryId();
        if ((locationId >= TRIP_LOCATION_ID_SPACE_BEGIN)
                && (locationId <= TRIP_LOCATION_ID_SPACE_END)){
            result = true;
        }
        else if (categoryId == TRIPS_CATEGORY_ID) {
            result = true;
        } else if (categoryId == 106) {
            result = true;
        }

        return result;
    }

    // Same object, as a Location.
    public Location getLocation() {
        return this;
    }

    // Overrides the relationship list the mapper loaded for children.
    public void setChildChapters(List<ServerSideChapter> childChapters) {
        this.childChapters = childChapters;
    }

    public List<ServerSideChapter> childChapters() {
        return childChapters;
    }

    public void setParentChapter(ResultSet<ServerSideChapter> parentChapter) {
        this.parentChapter = parentChapter;
    }

    // Returns the raw parent result set. Unlike getParentChapter, it leaves the set open.
    public List<ServerSideChapter> parentChapter() {
        return parentChapter;
    }

    // possibleChildCount is the mapping's count column. At 2 or more it returns true without
    // loading anything. At exactly 1 it loads the children and checks they exist. At 0 or below it
    // returns false. The favourites chapter returns true in every case. Loading children can throw
    // OrMapperException.
    public boolean hasChildren() throws OrMapperException {
        boolean result = true;
        // the favourites chapter always counts as having children
        if(childViewId!=FavoritePlacesChapter.CHAPTER_ID) {
            if (possibleChildCount == 1) {
                if (getChildChapters().size() <= 0) {
                    result = false;
                }
            } else if (possibleChildCount <= 0) {
                result = false;
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPossibleChildCount() {
        return possibleChildCount;
    }

    public void setPossibleChildCount(int possibleChildCount) {
        this.possibleChildCount = possibleChildCount;
    }

    public ListItemType getItemType() {
        return itemType;
    }

    public void setItemType(ListItemType itemType) {
        this.itemType = itemType;
    }

    // Both this and itemType are selected from clm.listTypeId.
    public int getListItemTypeId() { return listItemTypeId; }

    public void setListItemTypeId(int listItemTypeId) {
        this.listItemTypeId = listItemTypeId;
    }

    public int getContentSourceId() {
        return contentSourceId;
    }

    public void setContentSourceId(int contentSourceId) {
        this.contentSourceId = contentSourceId;
    }

    public int getAncestorViewId() {
        return ancestorViewId;
    }

    public void setAncestorViewId(int ancestorViewId) {
        this.ancestorViewId = ancestorViewId;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    public void setParentViewId(int parentViewId) {
        this.parentViewId = parentViewId;
    }

    public int getCurrentViewId() {
        return currentViewId;
    }

    public void setCurrentViewId(int currentViewId) {
        this.currentViewId = currentViewId;
    }

    public int getChildViewId() {
        return childViewId;
    }

    public void setChildViewId(int childViewId) {
        this.childViewId = childViewId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId(){
        return tripId;
    }

    public void setTripId(int tripId){
        this.tripId = tripId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }


   // Filled from clm.seqOrder. Child lists are ordered ascending by this column.
   public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // For the favourites chapter, when user data and its favourites are loaded, this returns the
    // user's favourite places for this chapter and language. It falls back to the mapped children
    // when that set is empty. Every other chapter gets the mapped child list as is.
    public List<? extends ServerSideChapter> getChildChapters() throws OrMapperException {
        List<? extends ServerSideChapter> chapters = childChapters;

        // the favourites chapter shows the user's favourite places when there are any
        if (childViewId == FavoritePlacesChapter.CHAPTER_ID) {
            UserData userData = DataController.getInstance().getUserData();
            if (userData != null && userData.getFavoritePlacesRS() != null) {
                ResultSet<FavoritePlacesChapter> favoritePlaces = userData.getFavoritePlaces(this, this.language);
                chapters = favoritePlaces;
                if(chapters.size()<=0){
                    chapters=childChapters;
                }

            }
        }
        return chapters;
    }

    // True as soon as one child has a location id below SSC_LOCATION_OFFSET. A child with id 12345
    // counts, while one with 1000000117 does not.
    public boolean hasChildPOIs() throws OrMapperException {

        boolean result = false;
        List<? extends ServerSideChapter> children = getChildChapters();
        if (children instanceof ResultSet) {
            // retrieveAll closes its cursor; an iterator left at the break below would not
            children = ((ResultSet<? extends ServerSideChapter>) children).retrieveAll();
        }
        Iterator<? extends ServerSideChapter> iterator = children.iterator();
        while(iterator.hasNext()) {
            ServerSideChapter ssc = iterator.next();
            if (ssc.getLocationId() < SSC_LOCATION_OFFSET) {
                result = true;
                break;
            }
        }

        return result;

    }

    // Requires the parent relationship to be set. It takes row 0 and closes the set before
    // returning the chapter.
    public ServerSideChapter getParentChapter() {
      ServerSideChapter ret = parentChapter.get(0);
      parentChapter.close();
      return ret;
    }

    @Override
    public String toString() {
        // May return null when the row has no localized name.
        return title;
    }



    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    public List<DistinctChildCategory> getDistinctChildCategories()
    {
        return distinctChildCategories;
    }

    public void setDistinctChildCategories(List<DistinctChildCategory> distinctChildCategories)
    {
        this.distinctChildCategories = distinctChildCategories;
    }

    public ServerSideIntroductionChapter getIntroductionChapter() {
        ServerSideIntroductionChapter ret = introductionChapter.get(0);
        introductionChapter.close();
        return ret;
    }

    public void setIntroductionChapter(ResultSet<ServerSideIntroductionChapter> introductionChapter) {
        this.introductionChapter = introductionChapter;
    }

    private int contentSourceId;
    private int listItemTypeId;
    private ListItemType itemType;
    // Filled from clm.count and read by hasChildren to avoid loading children when the count
    // decides.
    private int possibleChildCount;
    private String title;
    private int ancestorViewId = 0;
    private int parentViewId = 0;
    private int currentViewId;
    private int childViewId;
    private int guideId;
    private int tripId;
    private Language language;
    // Filled from clm.seqOrder.
    private int position;
    private String categorySubName;
    // Set by the mapper through HoldsResultSetRowNumber. getSibling uses it as this chapter's
    // index within its parent's position-ordered child list.
    private int resultSetRowNumber;

    //hardfacts for any server side chapter
    private List<SSCFilterItemContainer> hardfacts;

    public List<SSCFilterItemContainer> getHardfacts() {
        return hardfacts;
    }

    public void setHardfacts(List<SSCFilterItemContainer> hardfacts) {
        this.hardfacts = hardfacts;
    }

    // A child's parentViewId equals this row's currentViewId, its currentViewId equals this
    // childViewId, and its ancestorViewId equals this parentViewId. Row (parent 5, current 10,
    // child 20) therefore loads rows with ancestor 5, parent 10, current 20, ordered by position.
    @Relationship(foreign=ServerSideChapter.class, foreignKeys={
            @Relationship.ForeignKey(foreignName="language", localName="language"),
            @Relationship.ForeignKey(foreignName="guideId", localName="guideId"),
            @Relationship.ForeignKey(foreignName="tripId", localName="tripId"),
            @Relationship.ForeignKey(foreignName="parentViewId", localName="currentViewId"),
            @Relationship.ForeignKey(foreignName="currentViewId", localName="childViewId"),
            @Relationship.ForeignKey(foreignName="ancestorViewId", localName="parentViewId"),
    }, orderBy=@Relationship.Order(column="position", direction= OrderByFields.Direction.ASCENDING), type= Relationship.RelationShipType.ONE_TO_MANY)
    private List<ServerSideChapter> childChapters;

    // Uses the same one-level shift as childChapters, without the ancestor column and without
    // ordering.
    @Relationship(foreign=DistinctChildCategory.class, foreignKeys={
            @Relationship.ForeignKey(foreignName = "guideId" , localName ="guideId"),
            @Relationship.ForeignKey(foreignName = "tripId" , localName ="tripId"),
            @Relationship.ForeignKey(foreignName = "language" , localName ="language"),
            @Relationship.ForeignKey(foreignName = "guideId" , localName ="guideId"),
            @Relationship.ForeignKey(foreignName = "parentViewId" , localName ="currentViewId"),
            @Relationship.ForeignKey(foreignName = "currentViewId" , localName ="childViewId"),
    }, orderBy={}, type=Relationship.RelationShipType.ONE_TO_MANY)
    private List<DistinctChildCategory> distinctChildCategories;

    // The inverse shift of childChapters. For this row (ancestor 5, parent 10, current 20), the
    // parent is the row with parentViewId 5, currentViewId 10 and childViewId 20.
    @Relationship(foreign=ServerSideChapter.class, foreignKeys={
            @Relationship.ForeignKey(foreignName="language", localName="language"),
            @Relationship.ForeignKey(foreignName="guideId", localName="guideId"),
            @Relationship.ForeignKey(foreignName="tripId", localName="tripId"),
            @Relationship.ForeignKey(foreignName="currentViewId", localName="parentViewId"),
            @Relationship.ForeignKey(foreignName="parentViewId", localName="ancestorViewId"),
            @Relationship.ForeignKey(foreignName="childViewId", localName="currentViewId"),
    }, orderBy = @Relationship.Order(column="position" , direction = OrderByFields.Direction.ASCENDING), type= Relationship.RelationShipType.BELONGS_TO)
    private ResultSet<ServerSideChapter> parentChapter = null;


    // Matches on the same three view ids as this row, so it is the introduction entry at the same
    // tree position.
    @Relationship(foreign=ServerSideIntroductionChapter.class, foreignKeys={
            @Relationship.ForeignKey(foreignName = "guideId" , localName ="guideId"),
            @Relationship.ForeignKey(foreignName = "tripId" , localName ="tripId"),
            @Relationship.ForeignKey(foreignName = "language" , localName ="language"),
            @Relationship.ForeignKey(foreignName = "parentViewId" , localName ="parentViewId"),
            @Relationship.ForeignKey(foreignName = "currentViewId" , localName ="currentViewId"),
            @Relationship.ForeignKey(foreignName = "childViewId" , localName ="childViewId"),
    }, orderBy={}, type=Relationship.RelationShipType.HAS_ONE)
    private ResultSet<ServerSideIntroductionChapter> introductionChapter = null;

    // The guide is the row whose locationId equals this chapter's guideId, in the same trip and
    // language.
    @Relationship(foreign=Guide.class, foreignKeys={
            @Relationship.ForeignKey(foreignName="locationId", localName="guideId" ),
            @Relationship.ForeignKey(foreignName="tripId", localName="tripId" ),
            @Relationship.ForeignKey(foreignName="language", localName="language" )
    }, orderBy={}, type=Relationship.RelationShipType.HAS_ONE)

    private ResultSet<Guide> guideResultSet = null;

    public ResultSet<Guide> getGuideResultSet() {
        return guideResultSet;
    }

    public void setGuideResultSet(ResultSet<Guide> guideResultSet) {
        this.guideResultSet = guideResultSet;
    }

    // Requires guideResultSet to be set. It reads row 0 and closes the set afterwards.
    public Guide getGuide() {
        Guide ret = guideResultSet.get(0);
        guideResultSet.close();
        return ret;
    }

    // Equality uses guideId, language and the parent, current and child view ids only. Two
    // chapters differing only in tripId, ancestorViewId or title compare equal.
    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if ((other != null) && (other instanceof ServerSideChapter)) {
             ServerSideChapter otherAsSSChapter = (ServerSideChapter)other;
            if (guideId == otherAsSSChapter.guideId &&
                language == otherAsSSChapter.language &&
                parentViewId == otherAsSSChapter.parentViewId &&
                childViewId == otherAsSSChapter.childViewId &&
                currentViewId == otherAsSSChapter.currentViewId) {
                result = true;
            }

        }

        return result;
    }

    // Loads the parent, which closes the parent result set, then moves resultSetRowNumber one step
    // back or forward. It returns that index from the parent's children when it is in range,
    // otherwise null. Row 0 asked for prev gives -1 and null. Row 3 asked for next under a parent
    // with 4 children gives index 4 and null. A sibling list that is a ResultSet is closed before
    // returning.
    protected ServerSideChapter getSibling(boolean prev) throws OrMapperException {
        ServerSideChapter chapter = null;
        ServerSideChapter parent = getParentChapter();
        if (parent != null) {
            int silblingPosition = resultSetRowNumber;
            if (prev) {
                --silblingPosition;
            } else {
                ++silblingPosition;
            }
            if (silblingPosition >= 0) {
                List<? extends ServerSideChapter> silblings = parent.getChildChapters();
                if (silblingPosition < silblings.size()) {
                    chapter = silblings.get(silblingPosition);
                }
                if (silblings instanceof ResultSet) {
                    ((ResultSet<? extends ServerSideChapter>)silblings).close();
                }
            }
        }
        return chapter;
    }

    public ServerSideChapter nextSibling() throws OrMapperException {
        return getSibling(false);
    }

    public ServerSideChapter prevSibling() throws OrMapperException {
        return getSibling(true);
    }

    @Override
    public void setResultSetRowNumber(int number) {
        resultSetRowNumber = number;
    }

    public int getResultSetRowNumber() {
        return resultSetRowNumber;
    }

    // A chapter is never a premium partner.
    @Override
    public boolean isPremiumPartner(){
      return false;
    }
}
