/*
 * Drives purchases through the Samsung Plasma library. Each startBilling builds a new Plasma for
 * the product group id from resources, attaches a listener wrapping the billing fragment and
 * requests the item by its market product code, so results reach the fragment through that
 * listener. Init, the support check, stop and detail retrieval do nothing.
 */
package com.garsavex.billing;

import android.util.Log;

import com.samsungapps.plasma.Plasma;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.samsung.PlasmaPurchaseListener;

import java.util.ArrayList;

public class SamsungProvider extends BillingProvider
{

  @Override
  public void doInit()
  {
    
  }
  
  @Override
  public void checkBillingSupported()
  {
    
  }
  
  @Override
  public void startBilling()
  {
    Log.v("garsavex", "DDEBUG SAMSUNG: " + mItemToPurchase.getMarketProductCode());
    Plasma plasma = new Plasma(
        mActivity.getResources().getString(R.string.samsung_product_group_id), mActivity);
    
    plasma.setPlasmaListener(new PlasmaPurchaseListener(mBillingFragment));
    plasma.requestPurchaseItem(0, mItemToPurchase.getMarketProductCode());
  }
  
  @Override
  public void stopBilling()
  {
    // nothing to do here
  }
  
  @Override
  public int getResourceBillingNotSupported()
  {
    return R.string.samsung_billing_not_supported;
  }
  
  /**
   * A details request produces no callback, so the fragment receives no item information on this
   * market.
   */
  @Override
  public void retrieveInAppPurchaseDetails(ArrayList<String> SKUList)
  {
    // not implemented
  }
  
  
}
