-- Schema of the guide database (guides.sqlite). The build turns this file into the initial
-- database asset guides.sqlite.0 with sqlite3; guides themselves come from the server.
-- Column names are spelled as the models, views and SQL resources spell them. The UNIQUE
-- constraints replace the old row, because the app always INSERTs these rows.

-- user and state tables

CREATE TABLE GuidePurchaseStates (
  guideId INTEGER,
  tripId INTEGER,
  language TEXT,
  state INTEGER,
  timestampGuide INTEGER,
  timestampMap INTEGER,
  timestampNodeIndex INTEGER,
  timestampPhotos INTEGER,
  UNIQUE (guideId, tripId, language) ON CONFLICT REPLACE
);

CREATE TABLE GuidePurchaseMapping (
  guideId INTEGER,
  tripId INTEGER,
  language TEXT,
  partnerId INTEGER,
  inAppPurchaseId TEXT,
  marketProductCode TEXT,
  UNIQUE (guideId, language, partnerId) ON CONFLICT REPLACE
);

CREATE TABLE PoiList (
  poiListId INTEGER PRIMARY KEY AUTOINCREMENT,
  poiListName TEXT,
  userId INTEGER,
  sequence INTEGER,
  guideId INTEGER,
  language TEXT
);

CREATE TABLE PoiListItem (
  poiListItemId INTEGER PRIMARY KEY AUTOINCREMENT,
  poiListId INTEGER,
  locationId INTEGER,
  sequence INTEGER
);

CREATE TABLE MapNodeItems (
  mapNodeItemId INTEGER PRIMARY KEY AUTOINCREMENT,
  guideId INTEGER,
  typeId INTEGER,
  name TEXT,
  latitude REAL,
  longitude REAL
);

CREATE TABLE FollowedUsers (
  userId INTEGER,
  followedUserId INTEGER,
  UNIQUE (userId, followedUserId) ON CONFLICT REPLACE
);

CREATE TABLE BoughtItem (
  key TEXT,
  UNIQUE (key) ON CONFLICT REPLACE
);

-- guide content, imported from the downloaded guide databases

CREATE TABLE Location (
  locationId INTEGER PRIMARY KEY ON CONFLICT REPLACE,
  parentId INTEGER,
  votes INTEGER,
  added_to_trip_count INTEGER,
  categoryId INTEGER,
  categorySubId INTEGER,
  hasImage INTEGER,
  latitude REAL,
  longitude REAL,
  elevation INTEGER,
  mediaSourceType TEXT,
  mediaSourceAuthor TEXT,
  ltpLevel INTEGER
);

CREATE TABLE LocationLanguage (
  locationId INTEGER,
  language TEXT,
  name TEXT,
  description TEXT,
  teaser TEXT,
  categorySubName TEXT,
  parentsName TEXT,
  authorId INTEGER,
  UNIQUE (locationId, language) ON CONFLICT REPLACE
);

CREATE TABLE LocationFacts (
  locationId INTEGER,
  language TEXT,
  typeId INTEGER,
  type TEXT,
  value TEXT,
  UNIQUE (locationId, language, typeId, value) ON CONFLICT REPLACE
);

CREATE TABLE LocationChapters (
  locationId INTEGER,
  language TEXT,
  typeId INTEGER,
  chapterText TEXT,
  authorId INTEGER,
  url TEXT,
  UNIQUE (locationId, language, typeId) ON CONFLICT REPLACE
);

CREATE TABLE LocationReviews (
  reviewId INTEGER PRIMARY KEY ON CONFLICT REPLACE,
  locationId INTEGER,
  authorId INTEGER,
  authorName TEXT,
  creationTime TEXT,
  reviewText TEXT
);

CREATE TABLE LocationMedia (
  guideId INTEGER,
  tripId INTEGER,
  locationId INTEGER,
  mediaTypeId INTEGER,
  mediaUrl TEXT,
  mediaAuthor TEXT,
  mediaSource TEXT,
  prefetchLevel INTEGER,
  seqOrder INTEGER,
  UNIQUE (guideId, tripId, locationId, mediaUrl) ON CONFLICT REPLACE
);

CREATE TABLE CategoryLocationMapping (
  guideId INTEGER,
  tripId INTEGER,
  language TEXT,
  ancestorViewId INTEGER,
  parentViewId INTEGER,
  currentViewId INTEGER,
  childViewId INTEGER,
  listTypeId INTEGER,
  count INTEGER,
  seqOrder INTEGER
);

CREATE TABLE GuideLocationMapping (
  guideId INTEGER,
  tripId INTEGER,
  locationId INTEGER,
  UNIQUE (guideId, tripId, locationId) ON CONFLICT REPLACE
);

CREATE TABLE FlatLocationHierarchy (
  locationId INTEGER PRIMARY KEY ON CONFLICT REPLACE,
  cityId INTEGER,
  regionId INTEGER,
  countryId INTEGER
);

CREATE TABLE GuideMetaData (
  guideId INTEGER,
  tripId INTEGER,
  language TEXT,
  key TEXT,
  value TEXT,
  UNIQUE (guideId, tripId, language, key) ON CONFLICT REPLACE
);

CREATE TABLE MapBoundaries (
  guideId INTEGER,
  language TEXT,
  upperLeftLatitude REAL,
  upperLeftLongitude REAL,
  bottomRightLatitude REAL,
  bottomRightLongitude REAL,
  maxZoomLevel REAL,
  UNIQUE (guideId, language) ON CONFLICT REPLACE
);

-- street index (node index), imported from the downloaded node index databases

CREATE TABLE OsmData (
  osmDataId INTEGER,
  locationId INTEGER,
  typeId INTEGER,
  name TEXT,
  normalizedName TEXT,
  latitude REAL,
  longitude REAL
);

CREATE TABLE OsmStreetNumber (
  osmDataId INTEGER,
  locationId INTEGER,
  number TEXT,
  latitude REAL,
  longitude REAL
);

CREATE TABLE OsmDataBoundaryMapping (
  osmDataId INTEGER,
  locationId INTEGER,
  boundaryId INTEGER
);

CREATE TABLE OsmBoundary (
  boundaryId INTEGER,
  locationId INTEGER,
  name TEXT,
  adminLevel INTEGER
);

CREATE TABLE StringTransliterations (
  original TEXT,
  transliterated TEXT
);
