// Stand-in for the AdMob SDK (com.google.ads): a request that is never sent anywhere.
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

public class AdRequest
{
    public enum ErrorCode
    {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }

    public void addExtra(String key, Object value)
    {
    }

    public void setNetworkExtras(AdMobAdapterExtras extras)
    {
    }
}
