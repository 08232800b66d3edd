// Stand-in for the Samsung Apps in-app purchase SDK (Plasma): an item's store data (the stand-in hands none out).
package com.samsungapps.plasma;

public class ItemInformation
{
    private final String mItemId;

    ItemInformation(String itemId)
    {
        mItemId = itemId;
    }

    public String getItemId()
    {
        return mItemId;
    }
}
