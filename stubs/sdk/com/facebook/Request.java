// Stand-in for the Facebook SDK 3 (com.facebook): the "me" request answers at once, without
// network: the test user of Session.setTestUser when the session is open, else no user and an error.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request
{
    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session           mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback)
    {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback)
    {
        return new Request(session, callback);
    }

    public void executeAsync()
    {
        GraphUser user = mSession != null && mSession.isOpened() ? Session.getTestUser() : null;
        mCallback.onCompleted(user, new Response(user == null ? new Exception("Not signed in to Facebook") : null));
    }
}
