// Stand-in for the Samsung Apps in-app purchase SDK (Plasma): answers "not paid", without network.
// A purchase request is answered at once with status 100 (cancelled) and no item. Only a test's
// own call to setPaidForTest lets a purchase succeed (status 0).
package com.samsungapps.plasma;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Plasma
{
    public static final int STATUS_CODE_SUCCESS   = 0;
    public static final int STATUS_CODE_CANCELLED = 100;

    private static final Set<String> sPaidItemIds = new HashSet<String>();

    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity)
    {
    }

    /** For tests only: whether a purchase of this item id succeeds. */
    public static void setPaidForTest(String itemId, boolean paid)
    {
        if (paid)
        {
            sPaidItemIds.add(itemId);
        }
        else
        {
            sPaidItemIds.remove(itemId);
        }
    }

    public void setPlasmaListener(PlasmaListener listener)
    {
        mListener = listener;
    }

    public boolean requestPurchaseItem(int transactionId, String itemId)
    {
        if (mListener != null)
        {
            if (sPaidItemIds.contains(itemId))
            {
                mListener.onPurchaseItemFinished(transactionId, STATUS_CODE_SUCCESS, new PurchasedItemInformation(itemId));
            }
            else
            {
                mListener.onPurchaseItemFinished(transactionId, STATUS_CODE_CANCELLED, null);
            }
        }
        return true;
    }
}
