// Stand-in for the Google Play in-app billing client: an item's store data, as the stand-in's
// Inventory hands it out.
package com.garsavex.billing.googleplayv3;

public class SkuDetails
{
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    SkuDetails(String title, String description, String price)
    {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }
}
