// Stand-in for the AdMob SDK (com.google.ads): a banner view that shows no ad and takes no space;
// loadAd tells the listener, on the main thread, that no ad came (NO_FILL). No network.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad
{
    private AdListener mListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId)
    {
        super(activity);
    }

    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }

    // After destroy, a pending answer reaches no listener.
    public void destroy()
    {
        mListener = null;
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
                    mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(0, 0);
    }
}
