// Stand-in for the Google Play in-app billing client: an inventory that knows no item.
package com.garsavex.billing.googleplayv3;

public class Inventory
{
    /** Null: the stand-in has no item data. */
    public SkuDetails getSkuDetails(String sku)
    {
        return null;
    }
}
