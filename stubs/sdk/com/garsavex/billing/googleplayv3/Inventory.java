// Stand-in for the Google Play in-app billing client: the store data of the products that were
// asked for, as a store lists the products that exist. Its title is the product id, its price a
// plain one of the stand-in's own; nothing here says that a product is paid or owned.
package com.garsavex.billing.googleplayv3;

import java.util.List;

public class Inventory
{
    static final String PRICE = "1.99 €";

    private final List<String> mSkus;

    Inventory(List<String> skus)
    {
        mSkus = skus;
    }

    /** Null for a product that was not asked for. */
    public SkuDetails getSkuDetails(String sku)
    {
        if (mSkus == null || !mSkus.contains(sku))
        {
            return null;
        }
        return new SkuDetails(sku, "In-app product " + sku, PRICE);
    }
}
