// Stand-in for the Google Play in-app billing client: a purchase, made only for items a test marked paid.
package com.garsavex.billing.googleplayv3;

public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload)
    {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + mSku;
    }
}
