/*
 * Parses the reply to a follow request from its JSON "status" and "message" fields. It decides
 * success by status alone and not by the shared mSuccess. It also carries the followed user's id
 * from the request.
 */
package com.garsavex.network.api;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an API Response for following a user
 */
public class FollowFriendResponse extends JSONResponse {

    /**
     * Success only when this is exactly "OK"; null when the field is absent or parsing failed.
     */
    private String mStatus;
    private String mStatusMessage;
    private int mFollowedUserId;

    /**
     * @param request
     * @param httpResponse
     * @param exception
     *            an optional exception that indicates that the request raised
     *            an exception (for instance: connection failed)
     * @param followedUserId
     */
    public FollowFriendResponse(FollowFriendRequest request,
                                HttpResponse httpResponse, Exception exception, int followedUserId) {
        super(request, httpResponse, exception);

        mFollowedUserId = followedUserId;
    }

    @Override
    public void parse() {
        InputStream resultStream = null;
        try {

            // On failure to get the stream, the error is logged and both fields stay null, so
            // isSuccessful returns false.
            resultStream = getHttpResponse().getEntity().getContent();
        } catch (Exception e) {
            Log.e("garsavex", "", e);
            return;
        }


        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(convertStreamToString(resultStream));

            // isNull guards against missing or JSON-null values, so either field may stay null
            // without an exception.
            if (!jsonObject.isNull("status")) {
                mStatus = jsonObject.getString("status");
            }

            if (!jsonObject.isNull("message")) {
                mStatusMessage = jsonObject.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public int getFollowedUserId(){
        return mFollowedUserId;
    }

    /**
     * Case-sensitive comparison: "ok" or a missing status counts as failure.
     */
    @Override
    public boolean isSuccessful(){
        if("OK".equals(mStatus)){
            return true;
        }

        return false;

    }

    /**
     * Server message, or null when the reply had none.
     */
    public String getStatusMessage(){
        return mStatusMessage;
    }
}
