// Stand-in for the Facebook SDK 3 (com.facebook): while its screen is created and resumed, its
// status callback hears the state changes of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
    {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        Session.sLifecycleCallbacks.add(mCallback);
    }

    public void onResume()
    {
        Session.sLifecycleCallbacks.add(mCallback);
    }

    public void onPause()
    {
        Session.sLifecycleCallbacks.remove(mCallback);
    }

    public void onDestroy()
    {
        Session.sLifecycleCallbacks.remove(mCallback);
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
