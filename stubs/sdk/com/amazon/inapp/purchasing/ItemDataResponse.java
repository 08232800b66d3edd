// Stand-in for the Amazon In-App Purchasing SDK: the item data answer, by sku.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.Map;

public class ItemDataResponse
{
    private final HashMap<String, Item> mItemData;

    ItemDataResponse(HashMap<String, Item> itemData)
    {
        mItemData = itemData;
    }

    /** A HashMap, as callers cast it to one. */
    public Map<String, Item> getItemData()
    {
        return mItemData;
    }
}
