// Stand-in for the AdMob SDK (com.google.ads): network extras that go nowhere.
package com.google.ads.mediation.admob;

public class AdMobAdapterExtras
{
    public void addExtra(String key, Object value)
    {
    }
}
