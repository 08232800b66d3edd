/*
 * Chooses which market's billing provider the app uses. setBillingMethodFromMarketId stores a
 * method in a static field, and each later getInstance call builds a new provider for that method,
 * so the market id must be set first.
 */
package com.garsavex.billing;

import android.util.Log;

public class BillingFactory
{
  public enum BillingMethod
  {
    GooglePlay,
    Amazon,
    Samsung
  };
  
  private static BillingMethod mBillingMethod;
  
  private static void setBillingMethod(BillingMethod method)
  {
    mBillingMethod = method;
  }
  
  public static BillingMethod getBillingMethod()
  {
    return mBillingMethod;
  }
  
  public static BillingProvider getInstance()
  {
    // If no method has been set, mBillingMethod is still null, so no branch matches and null is
    // returned after the error log.
    BillingProvider billingProvider = null;
    
    Log.v("garsavex", "DDEBUG Configured market: " + mBillingMethod);
    
    if (mBillingMethod == BillingMethod.GooglePlay)
    {
      billingProvider = new GoogleProviderV3();
    }
    else if (mBillingMethod == BillingMethod.Amazon)
    {
      billingProvider = new AmazonProvider();
    }
    else if (mBillingMethod == BillingMethod.Samsung)
    {
      billingProvider = new SamsungProvider();
    }
    else
    {
      Log.e("garsavex", "No billing provider found for billing method " + mBillingMethod);
    }
 
    return billingProvider;
  }
  
  public static void setBillingMethodFromMarketId(int marketId)
  {
    BillingMethod method;
    // Market id 3 maps to Amazon and 4 to Samsung; any other value, for example 0 or 7, falls back
    // to Google Play.
    switch (marketId)
    {
      case 3:
        method = BillingMethod.Amazon;
        break;
      case 4:
        method = BillingMethod.Samsung;
        break;
      default:
        method = BillingMethod.GooglePlay;
    }
    
    setBillingMethod(method);
  }
  
}
