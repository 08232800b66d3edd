/*
 * Connects the shared billing flow to the Amazon purchasing API. doInit creates one observer,
 * hands it the billing fragment and registers it. After that, startBilling and
 * retrieveInAppPurchaseDetails only fire requests, and their results arrive through that observer
 * rather than as return values.
 */
package com.garsavex.billing;

import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.amazon.AmazonInappObserver;

import java.util.ArrayList;
import java.util.HashSet;

public class AmazonProvider extends BillingProvider
{
  private AmazonInappObserver mInAppObserver; 
  
  @Override
  public void doInit()
  {
    // The null check keeps repeated init calls from building and registering a second observer.
    if (mInAppObserver==null)
    {
      // here we pass a reference to the billing fragment to the 
      // Amazon iap observer before registering it.
      mInAppObserver = new AmazonInappObserver(mActivity.getApplicationContext());
      mInAppObserver.setAbstractBillingFragment(mBillingFragment);
      PurchasingManager.registerObserver(mInAppObserver);
    }
  }
  
  @Override
  public void checkBillingSupported()
  {
  }
  

  @Override
  public void startBilling()
  {
    // The returned request id is only logged here; the outcome comes back through the registered
    // observer.
    String mrc = PurchasingManager.initiatePurchaseRequest(mItemToPurchase.getInAppProductId());
    Log.d("garsavex", "DDEBUG: AMAZON; request id: " + mrc);
  }
  
  @Override
  public void stopBilling()
  {
    // nothing to do here 
  }
  
  @Override
  public int getResourceBillingNotSupported()
  {
    return R.string.amazon_billing_not_supported;
  }
  
  @Override
  public void retrieveInAppPurchaseDetails(ArrayList<String> SKUList)
  {
    // The list is copied into a set because the item data request takes a set, so duplicate SKUs
    // collapse into one.
    PurchasingManager.initiateItemDataRequest(new HashSet<String>(SKUList));
  }
  

}
