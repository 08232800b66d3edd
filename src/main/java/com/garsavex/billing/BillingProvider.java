/*
 * Base for the per-market providers. init stores the activity, the item and the billing fragment
 * that subclasses read, then calls doInit, so init must run before startBilling or
 * retrieveInAppPurchaseDetails. The default activity-result handler and string resources below are
 * overridden per market.
 */
package com.garsavex.billing;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.android.bestofberlin.R;

import java.util.ArrayList;

public abstract class BillingProvider
{
  protected PurchasableItem mItemToPurchase;
  protected AbstractGuideBillingFragment mBillingFragment;
  /**
   * Holds the SKUs of the latest details request, so asynchronous callbacks can read them after
   * the request method has returned.
   */
  protected ArrayList<String> SKUList;
  protected Activity mActivity;
  
  public void init(Activity act, PurchasableItem itemToPurchase, AbstractGuideBillingFragment billingFragment)
  {
    mActivity = act;
    mItemToPurchase = itemToPurchase;
    mBillingFragment = billingFragment;
    doInit();
  }
  
  public abstract void doInit();
  public abstract void startBilling();
  public abstract void checkBillingSupported();
  public abstract void stopBilling();
  public abstract void retrieveInAppPurchaseDetails(ArrayList<String> idList);
  
  /**
   * Returns false so that, unless a subclass overrides it, an activity result is treated as not
   * consumed by billing.
   */
  public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
  {
    return false;
  }
  
  public int getResourceBillingNotSupported()
  {
    return R.string.billing_not_supported;
  }
  
  public int getResourceBillingFailed()
  {
    return R.string.billing_failed;
  }
  
  
}
