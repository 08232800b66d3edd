// Stand-in for the Google Play in-app billing client (IabHelper): answers "not paid", without a
// network or a Play service. Setup succeeds, the inventory lists each asked-for product with its
// store data (the product id as title, a plain price of the stand-in's own) and nothing owned, and
// a purchase fails with response 3 (billing unavailable, no purchase). Only a test's own call to
// setPaidForTest lets the purchase of an item succeed.
package com.garsavex.billing.googleplayv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK                  = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> sPaidSkus = new HashSet<String>();

    private boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey)
    {
    }

    /** For tests only: whether a purchase of this sku succeeds. */
    public static void setPaidForTest(String sku, boolean paid)
    {
        if (paid)
        {
            sPaidSkus.add(sku);
        }
        else
        {
            sPaidSkus.remove(sku);
        }
    }

    public void enableDebugLogging(boolean enable)
    {
    }

    public boolean isSetupDone()
    {
        return mSetupDone;
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void flagEndAsync()
    {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                    String extraData)
    {
        if (sPaidSkus.contains(sku))
        {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
        }
        else
        {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing unavailable"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
    {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(moreSkus));
    }

    public void dispose()
    {
        mSetupDone = false;
    }
}
