/*
 * Builds the API request that likes a location by id, plus the offline response returned in its
 * place. The constructor sets the id and noget parameters, buildResponse wraps the server reply in
 * a LikeLocationResponse, and getFakeResponse chooses its message by whether DataController holds
 * user data.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineSerializable;

import org.apache.http.HttpResponse;

public class LikeLocationRequest extends 
    APIRequest<LikeLocationResponse> 
    implements
    OfflineSerializable<LikeLocationResponse, LikeLocationRequest>
{

    private static final long serialVersionUID = 3632586467635464100L;


    public LikeLocationRequest(Context context, Language language, int locationId) 
    {
        super(context, language);
        addQueryParams("id", Integer.toString(locationId));
        // noget is always sent as 1 for this call; the unlike request sends the same pair.
        addQueryParams("noget", "1");
    }


    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_like_place;
    }

    @Override
    public LikeLocationResponse buildResponse(HttpResponse response, Exception e)
    {
        return new LikeLocationResponse(this, response, e);
    }

    @Override
    public LikeLocationResponse getFakeResponse(LikeLocationRequest request)
    {
        // Built with no HTTP response or exception. Status becomes OK only when a user is logged
        // in; otherwise only the logged-out message is set, and the expired flag is never touched
        // here.
        LikeLocationResponse resp = new LikeLocationResponse(request, null, null);
        if (DataController.getInstance().hasUserData())
        {
            resp.setMessage(request.getContext().getString(R.string.offline_request_msg_like_location));
            resp.setStatus("OK");
        } else
        {
            resp.setMessage(request.getContext().getString(R.string.offline_request_msg_like_location_logged_out));
        }
        return resp;
    }

    @Override
    public int getSerializationFlags() {
        // Returns the constant 16, matching the other offline-serializable requests here.
        return 16;
    }
}
