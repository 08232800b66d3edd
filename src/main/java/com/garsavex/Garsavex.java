/*
 * Shared constants for the app: platform and placeholder strings, handler message codes, location
 * and guide type codes, activity request codes, intent extra keys and the log tag. Because they
 * are interface fields, they are implicitly public, static and final. Types that implement the
 * interface can use them without qualification.
 */
package com.garsavex;

/**
 * This interface defines common constants which mostly will be used by models and helpers
 * 
 */
public interface Garsavex {

	// The platform name used
	public static final String PLATFORM_NAME = "android";

	// The constant for not available values
	public static final String VALUE_UNAVAILABLE = "N/A";

	// The offset for mobile guide chapter IDs
	public static final int GARSAVEX_MOBILE_MYGUIDE_CHAPTER_OFFSET = 1500000000;
	
	// Tile file extension
	public static final String MAP_TILE_SUFFIX = ".png";

	// Message IDs used by the handler
	public static final int MESSAGE_GUIDE_UNPACK_PROGRESS = 2;
	public static final int MESSAGE_GUIDE_DOWNLOAD_PROGRESS = 3;
	public static final int MESSAGE_GUIDE_IMPORT_PROGRESS = 4;
	public static final int MESSAGE_GUIDE_ADD_START = 5;
	public static final int MESSAGE_GUIDE_ADD_DONE = 6;
	public static final int MESSAGE_GUIDE_ADD_FAILED = 7;
	/**
	 * Startup completion uses 1 and sits out of numeric order. The message codes cover every value
	 * from 1 to 33, plus -1, with none repeated, so a handler switch such as Main's can list any
	 * of them.
	 */
	public static final int MESSAGE_STARTUP_COMPLETE = 1;
	/**
	 * Main's startup handler answers this code with an error dialog and finishes when it is
	 * dismissed. StartupThread sends it for any startup exception, not only unpacking.
	 */
	public static final int MESSAGE_GUIDE_UNPACK_FAILED = 9;
	/**
	 * The only negative message code.
	 */
	public static final int MESSAGE_VACUUMING_DATABASE = -1;
	public static final int MESSAGE_NO_SPACE_LEFT = 8;
	public static final int MESSAGE_MAP_DOWNLOAD_PROGRESS = 10;
	public static final int MESSAGE_MAP_DOWNLOAD_START = 11;
	public static final int MESSAGE_MAP_DOWNLOAD_DONE = 12;
	public static final int MESSAGE_MAP_DOWNLOAD_FAILED = 13;
	public static final int MESSAGE_PHOTO_DOWNLOAD_PROGRESS = 14;
	public static final int MESSAGE_PHOTO_DOWNLOAD_START = 15;
	public static final int MESSAGE_PHOTO_DOWNLOAD_DONE = 16;
	public static final int MESSAGE_PHOTO_DOWNLOAD_FAILED = 17;
	
	/**
	 * Deletion and cancel codes follow the download codes without gaps, from 18 to 25.
	 */
	public static final int MESSAGE_DELETION_GUIDE_START = 18; 
	public static final int MESSAGE_DELETION_PHOTO_START = 19;
	public static final int MESSAGE_DELETION_MAP_START = 20;
	public static final int MESSAGE_DELETION_PROGRESS = 21;
	public static final int MESSAGE_DELETION_DONE = 22;
	public static final int MESSAGE_DELETION_FAILED = 23;
	public static final int MESSAGE_OPERATION_CANCELED = 24;
	public static final int MESSAGE_DOWNLOAD_OPERATION_DONE = 25;
	/**
	 * These repeat the guide unpack, download, import and add sequence for the node index
	 * database, in the same order, from 26 to 32.
	 */
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_PROGRESS = 26;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS = 27;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS = 28;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START = 29;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE = 30;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED = 31;
	public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_FAILED = 32;
	public static final int MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START = 33;

	
	// Garsavex location types
	public static final int GARSAVEX_LOCATION_TYPE_REGION = 6;
	public static final int GARSAVEX_LOCATION_TYPE_COUNTRY = 4;
	public static final int GARSAVEX_LOCATION_TYPE_CITY = 7;
    /**
     * Shares the value 7 with GARSAVEX_LOCATION_TYPE_CITY, so a switch over location types cannot
     * list both as cases.
     */
    public static final int GARSAVEX_LOCATION_TYPE_GROUP_SLEEPING = 7;
    public static final int GARSAVEX_LOCATION_TYPE_GROUP_EATING = 8;
    /**
     * Location type values here run from 4 to 43 and are not in order, so a numeric range cannot
     * select a group of types; the cuisine data types begin just above, at 44.
     */
    public static final int GARSAVEX_LOCATION_TYPE_HOTEL = 24;
    public static final int GARSAVEX_LOCATION_TYPE_RESTAURANT = 25;
    public static final int GARSAVEX_LOCATION_TYPE_VACATION_RENTAL = 42;
    public static final int GARSAVEX_LOCATION_TYPE_CAMPING = 43;
    public static final int GARSAVEX_LOCATION_TYPE_B_AND_B = 41;
    public static final int GARSAVEX_LOCATION_TYPE_HOSTEL = 40;
    public static final int GARSAVEX_LOCATION_TYPE_TOUR_ACTIVITY = 39;
    public static final int GARSAVEX_LOCATION_TYPE_SPA_WELLNESS = 12;
    
	//cuisine data types
	public static final int GARSAVEX_LOCATION_DATA_TYPE_CUISINE_LOW = 44;
	/**
	 * Upper bound of the cuisine data type range that starts at
	 * GARSAVEX_LOCATION_DATA_TYPE_CUISINE_LOW (44).
	 */
	public static final int GARSAVEX_LOCATION_DATA_TYPE_CUISINE_HIGH = 98;
	
    // Guide types
    public static final int GUIDE_TYPE_BASIC   = 0;
    /**
     * Guide types are consecutive, from 0 to 2.
     */
    public static final int GUIDE_TYPE_PREMIUM = 1;
    public static final int GUIDE_TYPE_PREVIEW = 2;

    
    // log tag
    public static final String LOG_TAG = "garsavex";
    
    public static final String LOCATION_ICON_PREFIX = "location_icon_";
    
    // Activity request codes
    public static final int REQUEST_CODE_LOGIN_RUNNABLE = 0x001;
    /**
     * Request codes are all distinct; no code has the value 7, and the web purchase code is
     * written in decimal as 10, one above 0x009.
     */
    public static final int REQUEST_CODE_LOGIN_FOR_REVIEW = 0x002;    
    public static final int REQUEST_CODE_LOGIN_FOR_VOTE = 0x003;
    public static final int REQUEST_CODE_LOGIN_FOR_ADD_PHOTO = 0x004;
    public static final int REQUEST_CODE_PICK_PHOTO = 0x005;
    public static final int REQUEST_CODE_TAKE_PHOTO = 0x006;
    public static final int REQUEST_CODE_POI_DETAIL_PAGE = 0x008;
    public static final int REQUEST_CODE_LOGIN_FOR_FOLLOW_FRIEND = 0x009;
    /**
     * The billing return code does not collide with any request code above.
     */
    public static final int REQUEST_CODE_WEB_PURCHASE = 10;
    
    
    // Google play billing codes
    public static final int RETURN_CODE_GOOGLE_PLAY_BILLING = 1234321;
    
    // Intent data filters
    public static final String INTENT_FILTER_GEO_LANGUAGE    = "language";
    /**
     * These are intent extra keys. Main reads its language extra through its own KEY_LANGUAGE,
     * which holds the same string "language" as INTENT_FILTER_GEO_LANGUAGE.
     */
    public static final String INTENT_FILTER_GEO_TRIP_ID     = "tripId";
    public static final String INTENT_FILTER_GEO_GUIDE_ID    = "guideId";
    public static final String INTENT_FILTER_GEO_LOCATION_ID = "locationId";
}
