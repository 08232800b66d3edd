// Stand-in for the Flurry analytics SDK: every call does nothing and nothing is sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
    private FlurryAgent()
    {
    }

    public static void setUseHttps(boolean useHttps)
    {
    }

    public static void onStartSession(Context context, String apiKey)
    {
    }

    public static void onPageView()
    {
    }

    public static void onEndSession(Context context)
    {
    }

    public static void setUserId(String userId)
    {
    }

    public static void logEvent(String eventName, Map<String, String> parameters)
    {
    }
}
