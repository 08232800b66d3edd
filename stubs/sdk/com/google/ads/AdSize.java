// Stand-in for the AdMob SDK (com.google.ads): an ad size; no ad is ever shown at it.
package com.google.ads;

public class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height)
    {
    }
}
