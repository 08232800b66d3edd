// Stand-in for the Samsung Apps in-app purchase SDK (Plasma): a started purchase (the stand-in starts none).
package com.samsungapps.plasma;

public class PurchaseTicket
{
    private final String mPurchaseId;

    PurchaseTicket(String purchaseId)
    {
        mPurchaseId = purchaseId;
    }

    public String getPurchaseId()
    {
        return mPurchaseId;
    }
}
