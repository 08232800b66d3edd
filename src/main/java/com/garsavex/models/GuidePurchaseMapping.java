/*
 * Table row model linking a guide, in one language and for one partner, to its in-app purchase id
 * and market product code.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetTable;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;

/**
 * The key is guide, language and partner; tripId is stored but is not part of the key.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetTable.class, pkColumns = { "guideId", "language", "partnerId" })
@DatabaseTable( "GuidePurchaseMapping" )
public class GuidePurchaseMapping extends BaseModel
{
	private static final long serialVersionUID = 1741714106019871138L;
	
	private int guideId;
	// Held as a String here, while Guide and GuidePurchaseState hold tripId as an int.
	private String tripId;
	private Language language;
	private int partnerId;
	// Guide's view reads this column as inAppProductId, joining on guide, trip and language.
	private String inAppPurchaseId;
	private String marketProductCode;
  
	public GuidePurchaseMapping()
	{
	}
	
	public int getGuideId()
	{
		return this.guideId;
	}
	
	public void setGuideId( int guideId )
	{
		this.guideId = guideId;
	}
	
	public String getTripId()
	{
		return this.tripId;
	}
	
	public void setTripId( String id )
	{
		this.tripId = id;
	}
	
	public void setLanguage( Language language )
	{
		this.language = language;
	}
	
	public Language getLanguage()
	{
		return this.language;
	}
	
	public int getPartnerId()
	{
		return this.partnerId;
	}
	
	public String getInAppPurchaseId()
	{
		return this.inAppPurchaseId;
	}
	
	public void setPartnerId( int partnerId )
	{
		this.partnerId = partnerId;
	}
	
	public void setInAppPurchaseId( String productId )
	{
		this.inAppPurchaseId = productId;
	}

	public String getMarketProductCode()
	{
		return this.marketProductCode;
	}
	
	public void setMarketProductCode( String marketProductCode )
	{
		this.marketProductCode = marketProductCode;
	}
}
