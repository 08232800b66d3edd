// Stand-in for SocialAuth Android (org.brickred.socialauth.android): a sign-in that is always
// refused. authorize calls the listener's onError, never onComplete; updateStatus posts nothing
// and calls onError. No network.
package org.brickred.socialauth.android;

import android.content.Context;

public class SocialAuthAdapter
{
    public enum Provider
    {
        FACEBOOK, TWITTER
    }

    private final DialogListener mListener;
    private Provider             mCurrentProvider;

    public SocialAuthAdapter(DialogListener listener)
    {
        mListener = listener;
    }

    public void addCallBack(Provider provider, String callbackUrl)
    {
    }

    public void authorize(Context context, Provider provider)
    {
        mCurrentProvider = provider;
        mListener.onError(new SocialAuthError("Sign-in with " + provider + " is not available"));
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener)
    {
        listener.onError(new SocialAuthError("Not signed in"));
    }

    public Provider getCurrentProvider()
    {
        return mCurrentProvider;
    }
}
