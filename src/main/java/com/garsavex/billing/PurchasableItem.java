package com.garsavex.billing;

import java.io.Serializable;

public interface PurchasableItem extends Serializable
{
  // the product code on the respective market place
  public String getMarketProductCode();
  
  /// the in-app product id (eg, android.test.purchased for testing in google play)
  public String getInAppProductId();
  
  /// the payload to verify 
  public String getPayload();
}
