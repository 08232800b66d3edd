/*
 * Value holder for one in-app item's id, title, description and price, as built from store
 * inventory details. Only the id can be changed after construction.
 */
package com.garsavex.billing;

public class InAppPurchaseInformation
{
  private String mInAppProductId;
  private String mTitle;
  private String mDescription;
  /**
   * The price stays a String, passed through exactly as given, so no numeric or currency handling
   * happens here.
   */
  private String mPrice;
  
  public InAppPurchaseInformation(String inAppId, String title, String description, String price)
  {
    mInAppProductId = inAppId;
    mTitle = title;
    mDescription = description;
    mPrice = price;
  }
  
  public String getTitle()
  {
    return mTitle;
  }
  
  public String getDescription()
  {
    return mDescription;
  }
  
  public String getPrice()
  {
    return mPrice;
  }
  
  public String getInAppProductId()
  {
    return mInAppProductId;
  }
  
  public void setInAppProductId(String mInAppId)
  {
    this.mInAppProductId = mInAppId;
  }
  
}
