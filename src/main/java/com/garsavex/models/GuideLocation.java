/*
 * Models a location that belongs to a guide, read from a view that joins locations with their
 * guide mapping and per-language text. It is shown on the map as a location item whose id is the
 * location id. Constructors build instances either from a server-side chapter row or from a bare
 * name and coordinates.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.map.MapDisplayable;
import com.garsavex.map.MapItem;

/**
 * Rows are keyed by locationId and language. The language join matches on location alone, so a
 * location yields one row for each language it has text in.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = { "locationId", "language" })
@DatabaseView( "    SELECT glm.guideid as guideId, glm.tripid as tripId, ll.name as name, ll.categorySubName as categorySubName,\n" +
		"           ll.language as language, l.locationId as locationId, l.parentId as parentId,\n" +
		"           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n" +
		"           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
		"           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
		"           l.categorySubId as categorySubId, l.elevation as elevation\n" +
		"      FROM location l\n" +
		"      JOIN GuideLocationMapping glm ON l.locationId = glm.locationId\n" +
		"      JOIN LocationLanguage ll ON ll.locationId = l.locationId" )
public class GuideLocation extends Location implements MapDisplayable
{
	private static final long serialVersionUID = 3518728377688343911L;

	private String name;
	private String categorySubName;
	private Language language;
	private int guideId;

	/**
	 * Empty Constructor for simple model
	 */
	public GuideLocation()
	{
		super();
	}


	// Copies the chapter's guide, title, sub-category name, language, ids, coordinates, elevation
	// and level. Votes, parentId, image and media fields are not copied and keep their defaults.
	public GuideLocation( ServerSideChapter chapter )
	{
		super();

		this.guideId = chapter.getGuideId();
		this.name = chapter.getTitle();
		this.categorySubName = chapter.getCategorySubName();
		this.language = chapter.getLanguage();

		this.setLocationId( chapter.getLocationId() );
		this.setCategoryId( chapter.getCategoryId() );
		this.setCategorySubId( chapter.getCategorySubId() );
		this.setElevation( chapter.getElevation() );
		this.setLatitude( chapter.getLatitude() );
		this.setLongitude( chapter.getLongitude() );
		this.setLtpLevel( chapter.getLtpLevel() );
	}	

	// Builds a point with only a name, guide and coordinates, at elevation 0; its language and
	// sub-category name stay null.
	public GuideLocation( String name, int guideId, float lat, float lon )
	{
		super();

		this.guideId = guideId;
		this.name = name;
		this.setLatitude( lat );
		this.setLongitude( lon );
		this.setElevation( 0 );
	}


	public void setGuideId( int guideId )
	{
		this.guideId = guideId;
	}

	public int getGuideId()
	{
		return this.guideId;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	public String getCategorySubName()
	{
		return this.categorySubName;
	}


	public void setName( String name )
	{
		this.name = name;
	}

	public void setCategorySubName( String categroySubName )
	{
		this.categorySubName = categroySubName;
	}


	public Language getLanguage()
	{
		return this.language;
	}

	public void setLanguage( Language language )
	{
		this.language = language;
	}	


	// Map identity is the location id.
	@Override
	public int getId()
	{
		return this.getLocationId();
	}


	// The choice of icon is delegated to ViewHelper, which is passed this location.
	@Override
	public int getIconResourceId()
	{
		return ViewHelper.getIcon( this );
	}


	@Override
	public MapItem.MapItemType getMapItemType()
	{
		return MapItem.MapItemType.LOCATION_ITEM;
	}

}
