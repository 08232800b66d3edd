// Stand-in for the AdMob SDK (com.google.ads): an interstitial that never loads; loadAd tells the
// listener, on the main thread, that no ad came (NO_FILL), and show() shows nothing. No network.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
    private AdListener mListener;

    public InterstitialAd(Activity activity, String adUnitId)
    {
    }

    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null)
                {
                    mListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void show()
    {
    }
}
