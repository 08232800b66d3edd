// Stand-in for the Facebook SDK 3 (com.facebook): a session that cannot sign in by itself. Opening
// it ends in CLOSED_LOGIN_FAILED and the status callbacks are called. Only a test's own call to
// setTestUser hands it a signed-in user (id, names, token); opening then ends in OPENED with that
// token. No network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every state change goes through setState, which calls the open request's callback and, only
 * while this session is the active one, each callback that UiLifecycleHelper registered, each at
 * most once and at once rather than later. The test user and token are static, so they apply to
 * every session until a test changes them.
 */
public class Session
{
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session   sActiveSession;
    private static GraphUser sTestUser;
    private static String    sTestAccessToken;

    /** Callbacks of the resumed UiLifecycleHelpers; they follow the active session. */
    static final Set<StatusCallback> sLifecycleCallbacks = new LinkedHashSet<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    private String       mAccessToken;
    private Date         mExpirationDate = new Date(0);

    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest
    {
        private StatusCallback mCallback;

        public OpenRequest(Fragment fragment)
        {
        }

        public OpenRequest(Activity activity)
        {
        }

        public OpenRequest setCallback(StatusCallback callback)
        {
            mCallback = callback;
            return this;
        }

        /**
         * The permissions are ignored here, unlike the SDK, which asks the user for them at
         * sign-in.
         */
        public OpenRequest setPermissions(List<String> permissions)
        {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior)
        {
            return this;
        }
    }

    public static class Builder
    {
        private final Context mContext;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId)
        {
            return this;
        }

        public Session build()
        {
            return new Session(mContext);
        }
    }

    public Session(Context context)
    {
    }

    /**
     * For tests only: the user (and token) that the next sign-in gets; null makes sign-ins fail again.
     */
    public static void setTestUser(GraphUser user, String accessToken)
    {
        sTestUser = user;
        sTestAccessToken = accessToken;
    }

    static GraphUser getTestUser()
    {
        return sTestUser;
    }

    public static Session getActiveSession()
    {
        return sActiveSession;
    }

    public static void setActiveSession(Session session)
    {
        sActiveSession = session;
    }

    /** Nothing is ever cached, so there is no session to restore. */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback,
                    Bundle bundle)
    {
        return null;
    }

    public SessionState getState()
    {
        return mState;
    }

    public boolean isOpened()
    {
        return mState.isOpened();
    }

    public void openForRead(OpenRequest openRequest)
    {
        if (sTestUser != null)
        {
            mAccessToken = sTestAccessToken;
            mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            setState(SessionState.OPENED, null, openRequest.mCallback);
        }
        else
        {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in is not available"),
                            openRequest.mCallback);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void closeAndClearTokenInformation()
    {
        mAccessToken = null;
        mExpirationDate = new Date(0);
        setState(SessionState.CLOSED, null, null);
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    private void setState(SessionState state, Exception exception, StatusCallback requestCallback)
    {
        mState = state;
        Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
        if (requestCallback != null)
        {
            callbacks.add(requestCallback);
        }
        if (this == sActiveSession)
        {
            callbacks.addAll(sLifecycleCallbacks);
        }
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
        {
            callback.call(this, state, exception);
        }
    }
}
