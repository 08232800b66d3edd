/*
 * Runs Google Play in-app billing through an IabHelper that doInit builds once, from a key
 * unpacked from resources. Purchases and inventory queries both start the helper's setup on first
 * use and continue in a listener, so their results reach the billing fragment later. Inventory
 * queries share an in-progress flag with a three-second timeout that reports null if the query has
 * not finished. stopBilling disposes of the helper and nulls it, so doInit must run again before
 * further use.
 */
package com.garsavex.billing;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.googleplayv3.IabHelper;
import com.garsavex.billing.googleplayv3.IabResult;
import com.garsavex.billing.googleplayv3.Inventory;
import com.garsavex.billing.googleplayv3.Purchase;
import com.garsavex.billing.googleplayv3.SkuDetails;
import com.garsavex.helpers.Base64;

import java.util.ArrayList;
import java.util.zip.Inflater;

public class GoogleProviderV3 extends BillingProvider
{
  private IabHelper mHelper;
  
  /**
   * This is in milliseconds for Handler.postDelayed, so 3000 gives the store three seconds to
   * answer an inventory query.
   */
  private static final int IN_APP_INFO_REQUEST_TIMEOUT = 3000;
  
  /**
   * The flag is set when a query starts and cleared by the inventory listener or the timeout.
   * While it is set, no second query starts, and the timeout does nothing once it is clear.
   */
  private boolean mInAppInfoRequestInProgress = false;
  private SkuDetails mInAppPurchaseDetails = null;
  private Handler mHandler = new Handler();
  
  private Runnable mInAppInfoRequestTimeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // The timeout acts only while a query is still marked in progress. The fragment then
      // receives null, whereas a finished query always passes a list, possibly empty.
      if (mInAppInfoRequestInProgress && mHelper != null) 
      {
        if (mHelper != null) 
        {
          mHelper.flagEndAsync();
        }
        
        if (mBillingFragment != null) 
        {
          mBillingFragment.onInAppInformationRetrieved(null);
        }
        
        mInAppInfoRequestInProgress = false;
      }
    }
  };
  
  @Override
  public void doInit()
  {
    if (mHelper == null)
    {
      String base64EncodedPublicKey = null;
      try {
        // the IAP key is stored deflated and base64 encoded in the resources
        Resources resource = mActivity.getApplicationContext().getResources();
        // The key resource is decoded from Base64 and inflated into a buffer of the size given by
        // an integer resource. The result is then re-encoded as Base64 for the helper.
        byte bytes[] = Base64.decode(resource.getString(R.string.google_play_license_key_compressed));
        int decompressedLength = resource.getInteger(R.integer.google_play_license_key_decompressed_size);
        Inflater decompresser = new Inflater();
        decompresser.setInput(bytes, 0, bytes.length);
        byte[] result = new byte[decompressedLength];
        int resultLength = decompresser.inflate(result);
        // A length mismatch throws AssertionError, which is an Error rather than an Exception, so
        // the catch below does not take it and it leaves doInit.
        if (resultLength != decompressedLength) 
        {
          throw new AssertionError();
        }
        decompresser.end();
        base64EncodedPublicKey = Base64.encode(result);
      } 
      catch (Exception ex) 
      {
        // On any other failure the key stays null, and the helper below is still built with it.
        Log.e("garsavex", "uncompressing failed", ex);
      }
      
      mHelper = new IabHelper(mActivity.getApplicationContext(), base64EncodedPublicKey);
      mHelper.enableDebugLogging(true);
    }
  }

  @Override
  public void checkBillingSupported()
  {
  }

  @Override
  public void startBilling()
  {
    // If setup has already completed, the purchase launches at once. Otherwise setup runs first
    // and then either launches from its callback or reports billing as unsupported.
    if (mHelper.isSetupDone())
    {
      launchPurchaseFlow();
    }
    else
    {
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
      {
        public void onIabSetupFinished(IabResult result) 
        {
          if (!result.isSuccess()) 
          {
            // Oh noes, there was a problem.
            Log.d("garsavex", "Problem setting up In-app Billing: " + result);
            mBillingFragment.onBillingNotSupported();
          }
          else
          {
            Log.d("garsavex", "DDEBUG iab is set up!");
            launchPurchaseFlow();
          }
        }
      });
    }
  }
  
  private void launchPurchaseFlow()
  {
    String sku = mItemToPurchase.getInAppProductId();
    
    if (mHelper != null)
    {
      mHelper.flagEndAsync();
    }
    
    // 1234321 is passed as the request code, and the result returns through
    // handleOnActivityResult. The payload travels with the purchase so verifyDeveloperPayload can
    // compare it later.
    mHelper.launchPurchaseFlow(mActivity, sku, 1234321, mPurchaseFinishedListener, 
        mItemToPurchase.getPayload());
  }
  
  @Override
  public void stopBilling()
  {
    Log.d("garsavex", "DDEBUG disposing of mHelper");
    if (mHelper != null)
    {
      mHelper.dispose();
    }
    // The helper is nulled after disposal so that doInit builds a fresh one, and so the timeout
    // and activity-result handler see no helper.
    mHelper = null;
  }

  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
  {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
    {
      Log.d("garsavex", "Purchase finished: " + result + ", purchase: " + purchase + " response: " + result.getResponse());
      if (result.isFailure()) 
      {
        // Play billing response 7 means the item is already owned and 1 means the user cancelled;
        // any other failure becomes a generic purchase error.
        if (result.getResponse() == 7)
        {
          mBillingFragment.onItemAlreadyPurchased();
        }
        else if (result.getResponse() == 1)
        {
          // user clicked cancel: there is no purchase
          mBillingFragment.onPurchaseCancelled();
        }
        else 
        {
          mBillingFragment.onPurchaseError();
        }
      }
      else 
      {
        // successful purchase
        Log.d("garsavex", "Purchase successful.");
        // A purchase counts only if its returned payload equals the current item's payload;
        // otherwise it is reported as an error.
        if (verifyDeveloperPayload(purchase)) 
        {
          mBillingFragment.onSuccessfulGuidePurchase(purchase.getSku());
        }
        else
        {
          mBillingFragment.onPurchaseError();
        }
      }
    }
  };
  
  private boolean verifyDeveloperPayload(Purchase p) 
  {
    boolean verifyResult = false;
    
    if (p.getDeveloperPayload().equals(mItemToPurchase.getPayload()))
    {
        Log.v("garsavex", "Verification of developer payload OK");
        verifyResult = true;
    }
    else
    {
      Log.e("garsavex", "Verification of developer payload failed!");
    }

    return verifyResult;
  }
  
  @Override
  public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
  {
    boolean handled = false;
    // Pass on the activity result to the helper for handling
    if (mHelper != null)
    {
      // The result is whatever the helper reports; with no helper, the activity result is left
      // unhandled.
      handled = mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    return handled;
  }
  
  @Override
  public void retrieveInAppPurchaseDetails(ArrayList<String> skuList)
  {
    // The list is stored in the shared field because the setup and inventory listeners read
    // SKUList rather than a parameter.
    SKUList = skuList;
    
    if (!mHelper.isSetupDone())
    {
      mHelper.startSetup(mBillingHelperSetupDoneListener);
    }
    else
    {
      // While a query is in progress, a repeated call starts nothing. SKUList has still been
      // replaced, though, and the pending listener will iterate the new list.
      if (!mInAppInfoRequestInProgress)
      {
        if (mHelper != null)
        {
          mHelper.flagEndAsync();
        }
        
        mInAppInfoRequestInProgress = true;
        mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
        mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable, IN_APP_INFO_REQUEST_TIMEOUT);
      }
    }
  }
  
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
  {
      public void onQueryInventoryFinished(IabResult result, Inventory inv) 
      {
        ArrayList<InAppPurchaseInformation> inAppInfoList = new ArrayList<InAppPurchaseInformation>();
      
        if (result.isSuccess()) 
        {
          // get info for all relevant in-app items 
          for (String inAppId : SKUList)
          {
            mInAppPurchaseDetails = inv.getSkuDetails(inAppId);
            
            if (mInAppPurchaseDetails != null)
            {
              InAppPurchaseInformation inAppInfo = new InAppPurchaseInformation(
                  inAppId,
                  mInAppPurchaseDetails.getTitle(),
                  mInAppPurchaseDetails.getDescription(),
                  mInAppPurchaseDetails.getPrice());
              
              inAppInfoList.add(inAppInfo);
            }
          }
        }
        else 
        {
          Log.e("garsavex", "Error retrieving inventory from playstore: " + result.getMessage());
        }
        
        if (mBillingFragment != null)
        {
          mBillingFragment.onInAppInformationRetrieved(inAppInfoList);
        }
        
        // The flag is cleared after reporting, so a timeout that fires later does nothing.
        mInAppInfoRequestInProgress = false;
      }
  };
  
  IabHelper.OnIabSetupFinishedListener mBillingHelperSetupDoneListener = new IabHelper.OnIabSetupFinishedListener() 
  {
    public void onIabSetupFinished(IabResult result) 
    {
      // On setup failure only a log is written: the flag stays clear, no timeout is armed and the
      // fragment receives no callback.
      if (result.isFailure()) 
      {
        Log.v("garsavex", "Error setting up in-app billing helper");
      }
      else
      {
        if (mHelper != null)
        {
          mHelper.flagEndAsync();
        }        
        
        mInAppInfoRequestInProgress = true;
        mHelper.queryInventoryAsync(true, SKUList, mGotInventoryListener);
        mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable, IN_APP_INFO_REQUEST_TIMEOUT);
      }
    }
  };
  
  
}
