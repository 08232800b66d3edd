/*
 * Builds the API request that removes a location from the user's likes, plus the offline response
 * returned in its place. The constructor sends the location id with noget=1, buildResponse wraps
 * the reply in a NotLikeLocationResponse, and getFakeResponse branches on whether DataController
 * holds user data.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineSerializable;

import org.apache.http.HttpResponse;

public class NotLikeLocationRequest extends 
    APIRequest<NotLikeLocationResponse> 
    implements 
    OfflineSerializable<NotLikeLocationResponse, NotLikeLocationRequest>
{

    private static final long serialVersionUID = 1733621698579997584L;

    public NotLikeLocationRequest(Context context, Language pLanguage, int pLocationId)
    {
        super(context, pLanguage);
        addQueryParams("id", Integer.toString(pLocationId));
        addQueryParams("noget", "1");
    }


    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_not_like_place;
    }

    @Override
    public NotLikeLocationResponse buildResponse(HttpResponse response, Exception e)
    {
        return new NotLikeLocationResponse(this, response, e);
    }

    @Override
    public NotLikeLocationResponse getFakeResponse(NotLikeLocationRequest request) {
        // Status becomes OK only for a logged-in user. Otherwise the branch logs an error, because
        // this path is treated as an inconsistent state, and sets only the logged-out message.
        NotLikeLocationResponse resp = new NotLikeLocationResponse(request, null, null);
        if (DataController.getInstance().hasUserData())
        {
            resp.setMessage(request.getContext().getString(R.string.offline_request_msg_not_like_location));
            resp.setStatus("OK");
        } else 
        {
            Log.e("garsavex", "INCONSISTENT STATE. User tries to remove the location from favorites even he is not logged in.");
            resp.setMessage(request.getContext().getString(R.string.offline_request_msg_not_like_location_logged_out));
        }
        return resp;
    }


    @Override
    public int getSerializationFlags() {
        // Returns the constant 16, matching the like request.
        return 16;
    }
}
