// Stand-in for the Amazon In-App Purchasing SDK: answers "not paid", without network. An item data
// request gets an empty item map and a purchase request gets FAILED, both posted to the registered
// observer on the main thread. Only a test's own call to setPaidForTest lets a purchase succeed.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingManager
{
    private static final Set<String> sPaidSkus = new HashSet<String>();

    private static BasePurchasingObserver sObserver;
    private static int                    sRequestCount = 0;

    private PurchasingManager()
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

    public static void registerObserver(BasePurchasingObserver observer)
    {
        sObserver = observer;
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        final BasePurchasingObserver observer = sObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (observer != null)
                {
                    observer.onItemDataResponse(new ItemDataResponse(new HashMap<String, Item>()));
                }
            }
        });
        return nextRequestId();
    }

    public static String initiatePurchaseRequest(final String sku)
    {
        final BasePurchasingObserver observer = sObserver;
        final boolean paid = sPaidSkus.contains(sku);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (observer != null)
                {
                    observer.onPurchaseResponse(paid
                                    ? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
                                    : new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
                }
            }
        });
        return nextRequestId();
    }

    private static synchronized String nextRequestId()
    {
        return "request-" + (++sRequestCount);
    }
}
