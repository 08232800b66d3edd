// Stand-in for the Samsung Apps in-app purchase SDK (Plasma): an item bought, only for items a test marked paid.
package com.samsungapps.plasma;

public class PurchasedItemInformation
{
    private final String mItemId;

    PurchasedItemInformation(String itemId)
    {
        mItemId = itemId;
    }

    public String getItemId()
    {
        return mItemId;
    }
}
