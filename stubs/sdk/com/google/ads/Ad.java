// Stand-in for the AdMob SDK (com.google.ads): marker for anything that can carry an ad.
package com.google.ads;

public interface Ad
{
}
