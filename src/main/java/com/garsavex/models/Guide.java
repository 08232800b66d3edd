/*
 * Models a purchasable guide read from a view over purchase states, with the guide's location,
 * localized name, purchase mapping and metadata joined in. Annotated relationships link it to its
 * boundaries, locations, deletable locations, purchase state rows and server-side chapters, keyed
 * on locationId, tripId and language. Helper methods filter and sort the loaded result sets and
 * look up metadata rows through the connected DatabaseManager. The cover URL and communicated
 * location count are cached in fields, so later calls skip the query once a value has been found.
 * Equality uses language and location id only.
 */
package com.garsavex.models;

import android.content.Context;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.database.or.annotations.Relationship;

import java.util.List;

/**
 * The view starts from purchase state rows and left-joins the rest, so a guide with a purchase
 * state appears even when its location, language or metadata rows are missing, and those columns
 * are then null. The name takes the guide_name metadata value when present and falls back to the
 * location's localized name through coalesce.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = { "locationId", "language" })
@DatabaseView("SELECT DISTINCT \n" +
	"l.locationId as locationId, gps.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes,  \n" +
	"l.added_to_trip_count as addedToTripCount, l.hasImage as hasImage, " +
	" l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  \n" +
	"l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, " +
	" l.categorySubId as categorySubId, l.elevation as elevation,\n" +
	"coalesce(gmd.value,ll.name) as name, \n" +
	"gps.language as language,\n" +
	"gps.state as purchaseState, gpm.inAppPurchaseId as inAppProductId, " +
	" gpm.partnerId as partnerId  \n" +
	"FROM guidepurchasestates gps\n" +
	"LEFT JOIN location l ON l.locationId = gps.guideId " +
	" \nLEFT JOIN locationlanguage ll ON ll.locationId = gps.guideId and ll.language=gps.language\n" +
	"LEFT JOIN guidepurchasemapping gpm ON gpm.guideId = gps.guideId AND gpm.tripId = gps.tripId" +
	" AND gpm.language = ll.language " +
	" \nLEFT JOIN guidemetadata gmd ON gmd.guideId = gps.guideId AND gmd.tripId = gps.tripId " +
	" AND gmd.language = ll.language and " +
	" gmd.key='guide_name'\n")
public class Guide extends Location implements PurchasableItem
{
	private static final long serialVersionUID = 1166075039724431428L;
	private String name;
	private String inAppProductId;
	private Language language;
	private int productTypeId;
	private int partnerId;
	private int tripId;

	// Linked from this guide's locationId to the boundaries' guideId as a single related row.
	@Relationship(foreignKeys = @Relationship.ForeignKey(foreignName = "guideId", localName = "locationId"), foreign = MapBoundaries.class,
		orderBy = {  }, type = Relationship.RelationShipType.HAS_ONE)
	private ResultSet<MapBoundaries> mapBoundaries;
	
	// Locations that share this guide's id, trip and language; getSortedLocations filters and
	// sorts this set.
	@Relationship(foreignKeys = {
		@Relationship.ForeignKey(foreignName = "guideId", localName = "locationId"),
		@Relationship.ForeignKey(foreignName = "tripId", localName = "tripId"),
		@Relationship.ForeignKey(foreignName = "language", localName = "language") }, 
		foreign = GuideLocation.class,
		orderBy = {  }, type = Relationship.RelationShipType.ONE_TO_MANY)
	private ResultSet<GuideLocation> locations;

	// Matched on guide and trip only, so deletable locations of every language are included.
	@Relationship(foreignKeys = {
		@Relationship.ForeignKey(foreignName = "guideId", localName = "locationId"),
		@Relationship.ForeignKey(foreignName = "tripId", localName = "tripId")
	}, foreign = DeletableGuideLocation.class,
		orderBy = {  }, type = Relationship.RelationShipType.ONE_TO_MANY)	
	private ResultSet<DeletableGuideLocation> deletableLocations;

	@Relationship(foreignKeys = {
		@Relationship.ForeignKey(foreignName = "guideId", localName = "locationId"),
		@Relationship.ForeignKey(foreignName = "tripId", localName = "tripId"),
		@Relationship.ForeignKey(foreignName = "language", localName = "language")
	}, foreign = GuidePurchaseState.class,
		orderBy = {  }, type = Relationship.RelationShipType.ONE_TO_MANY)
	private ResultSet<GuidePurchaseState> purchaseInfo;

	// Filled from the purchaseState column of the view and null until set.
	private GuidePurchaseState.PurchaseState purchaseState = null;

	// Chapters whose currentViewId equals this guide's locationId, in ascending position. For the
	// favorite places chapter, position is minus votes, so the most-voted places come first.
	@Relationship(orderBy = @Relationship.Order(column = "position", direction = OrderByFields.Direction.ASCENDING), 
		foreignKeys = { 
			@Relationship.ForeignKey(foreignName = "guideId", localName = "locationId"),
			@Relationship.ForeignKey(foreignName = "tripId", localName = "tripId"),
			@Relationship.ForeignKey(foreignName = "language", localName = "language"),
			@Relationship.ForeignKey(foreignName = "currentViewId", localName = "locationId"),
			@Relationship.ForeignKey(foreignName = "parentViewId", localName = "VALUEOF{0}") },
		foreign = ServerSideChapter.class, type = Relationship.RelationShipType.ONE_TO_MANY)
	private List<ServerSideChapter> serverSideChapters;


	// Cached values

	private String marketProductCode = null;
	// Null means not yet found, so a missing cover is looked up again on every call.
	private String mGuideCoverUrl = null;
	// -1 means not yet loaded.
	private int mLocationCountCommunicated = -1;


	public Guide()
	{
	}


	// Delegates to the hierarchy lookup that takes a language, passing this guide's language.
	public FlatLocationHierarchy getFlatHierarchy() throws OrMapperException
	{
		return super.getFlatHierarchy( this.language );
	}


	public void setServerSideChapters( List<ServerSideChapter> serverSideChapters )
	{
		this.serverSideChapters = serverSideChapters;
	}

	
	public List<ServerSideChapter> getServerSideChapters()
	{
		return this.serverSideChapters;
	}
	
	
	// Returns the chapters except those whose childViewId equals FavoritePlacesChapter.CHAPTER_ID.
	// Filtering runs only when the list is a mapper ResultSet. A plain list set through the setter
	// is returned as it is. If the search fails, the error is logged and the whole list is
	// returned.
	public List<ServerSideChapter> getServerSideChaptersLoggedOut()
	{			
		if ( this.serverSideChapters instanceof ResultSet )
		{
			try
			{
				SelectionArguments sa = new SelectionArguments().add( "childViewId", FavoritePlacesChapter.CHAPTER_ID, SelectionArguments.Operator.NOT_EQUALS );
				return ( ( ResultSet<ServerSideChapter> ) this.serverSideChapters ).search( sa );
			}
			catch( OrMapperException e )
			{
				Log.e( "garsavex", "Filtering the favorite places chapter failed", e );
			}
		}

		return this.serverSideChapters;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Language getLanguage()
	{
		return this.language;
	}

	public void setLanguage( Language language )
	{
		this.language = language;
	}

	@Override
	public String getMarketProductCode()
	{
		return this.marketProductCode;
	}

	public void setMarketProductCode( String marketProductCode )
	{
		this.marketProductCode = marketProductCode;
	}

	public List<GuideLocation> getLocations()
	{
		return this.locations;
	}

	
	// Returns the guide's locations sorted by votes, highest first, with each step narrowing the
	// result set from the one before. A null locations field fails with a NullPointerException.
	public List<GuideLocation> getSortedLocations( Integer limit, boolean withGeoCodesOnly, boolean retrieveAll ) throws OrMapperException
	{
		List<GuideLocation> retVal = null;
		
		ResultSet<GuideLocation> rs = this.locations;

		if ( withGeoCodesOnly )
		{
			// This is an OR disjunction: a location stays if either coordinate is non-zero, so (0,
			// 13.4) is kept and only (0, 0) is dropped.
			rs = rs.search( new SelectionArguments( Disjunction.OR )
				.add( "longitude", 0, SelectionArguments.Operator.NOT_EQUALS )
				.add( "latitude", 0, SelectionArguments.Operator.NOT_EQUALS ) );
		}


		// A null limit returns every match; otherwise at most limit rows come back, still sorted
		// by votes descending.
		if ( limit == null )
		{
			retVal = rs.search( new SelectionArguments(), new OrderByFields().add( "votes", OrderByFields.Direction.DESCENDING ) );
		}
		else
		{
			retVal = rs.search( new SelectionArguments(), new OrderByFields().add( "votes", OrderByFields.Direction.DESCENDING ), limit );
		}

		if ( retrieveAll )
		{
			// The cast relies on search having returned a ResultSet.
			retVal = ( ( ResultSet<GuideLocation> ) retVal ).retrieveAll();
		}

		return retVal;
	}
	

	public void setLocations( ResultSet<GuideLocation> locations )
	{
		this.locations = locations;
	}

	@Override
	public String getInAppProductId()
	{
		return inAppProductId;
	}

	public void setInAppProductId( String inAppProductId )
	{
		this.inAppProductId = inAppProductId;
	}

	public GuidePurchaseState.PurchaseState getPurchaseState()
	{
		return purchaseState;
	}

	public void setPurchaseState( GuidePurchaseState.PurchaseState purchaseState )
	{
		this.purchaseState = purchaseState;
	}

	public ResultSet<MapBoundaries> getMapBoundaries()
	{
		return mapBoundaries;
	}

	public void setMapBoundaries( ResultSet<MapBoundaries> mapBoundaries )
	{
		this.mapBoundaries = mapBoundaries;
	}

	public int getProductTypeId()
	{
		return productTypeId;
	}

	public void setProductTypeId( int productTypeId )
	{
		this.productTypeId = productTypeId;
	}

	public int getPartnerId()
	{
		return partnerId;
	}

	public void setPartnerId( int partnerId )
	{
		this.partnerId = partnerId;
	}

	public int getTripId()
	{
		return tripId;
	}


	public void setTripId( int tripId )
	{
		this.tripId = tripId;
	}


	public ResultSet<GuidePurchaseState> getPurchaseInfo() {
		return purchaseInfo;
	}

	public void setPurchaseInfo( ResultSet<GuidePurchaseState> purchaseInfo ) {
		this.purchaseInfo = purchaseInfo;
	}

	public ResultSet<DeletableGuideLocation> getDeletableLocations() {
		return deletableLocations;
	}

	public void setDeletableLocations( ResultSet<DeletableGuideLocation> deletableLocations ) {
		this.deletableLocations = deletableLocations;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals( Object other )
	{
		if( other == null )
		{
			return false;
		}
		else if ( !( other instanceof Guide ) )
		{
			return false;
		}

		Guide otherAsGuide = Guide.class.cast( other );

		if( otherAsGuide == null )
		{
			return false;
		}

		// Two guides are equal when their language and location id match; tripId, name and
		// purchase state are ignored.
		return getLanguage() == otherAsGuide.getLanguage() && getLocationId() == otherAsGuide.getLocationId();
	}

	// Looks up the metadata value for key, matching this guide's id, trip and language. Returns
	// the first matching row's value, or null when nothing matches or the query fails; a failure
	// is also logged.
	private String getMetaDataValue( Context context, String key )
	{
		SelectionArguments sa = new SelectionArguments();
		sa.add( "guideId", getLocationId() );
		sa.add( "tripId ", getTripId() );
		sa.add( "language", getLanguage() );
		sa.add( "key", key );

		try
		{
			ResultSet<GuideMetaData> values = DatabaseManager.connectedInstance( context, null ).getResultSet( GuideMetaData.class ).search( sa );

			if( values != null && values.size() > 0 )
			{
				return values.get( 0 ).getValue();
			}
		}
		catch ( OrMapperException e )
		{
			Log.e( "garsavex", "Error retrieving key: " + key + " for guide metadata ", e );	
		}
		catch( DatabaseManagerException e )
		{
			Log.e( "garsavex", "Error retrieving key: " + key + " for guide metadata ", e );	
		}

		return null;
	}

	public String getGuideCoverUrl( Context context )
	{
		if ( mGuideCoverUrl != null )
		{
			return mGuideCoverUrl;
		}
		else
		{
			String coverUrl = getMetaDataValue( context, "cover_large" );

			if( coverUrl != null )
			{
				mGuideCoverUrl = "http://" + context.getResources().getString( R.string.network_garsavex_host ) + coverUrl;
			}

			Log.v( "garsavex", "guide cover image url" + mGuideCoverUrl );
			return mGuideCoverUrl;
		}
	}


	// Returns the guide_location_count_communicated metadata as an int, cached after the first
	// successful read. Returns -1 when the value is missing or the query fails, and that result is
	// not cached, so each call queries again. A value that is not a decimal integer makes
	// Integer.parseInt throw NumberFormatException.
	public int getCommunicatedLocationCount( Context context )
	{
		if ( mLocationCountCommunicated == -1 )
		{
			String result = getMetaDataValue( context, "guide_location_count_communicated" );

			if( result != null )
			{
				mLocationCountCommunicated = Integer.parseInt( result );
				return mLocationCountCommunicated;
			}
		}
		else
		{
			return mLocationCountCommunicated;
		}

		return -1;
	}


	@Override
	public String getPayload()
	{
		// The purchase payload is the guide's location id in decimal, so 4711 gives "4711".
		return String.valueOf( this.getLocationId() );
	}

}
