// Stand-in for the Amazon In-App Purchasing SDK: the receipt of a purchase that succeeded.
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String mSku;

    Receipt(String sku)
    {
        mSku = sku;
    }

    public String getSku()
    {
        return mSku;
    }
}
