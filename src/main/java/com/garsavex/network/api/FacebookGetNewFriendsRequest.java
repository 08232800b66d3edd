package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

import org.apache.http.HttpResponse;

/**
 * Asks for garsavex users newly connected through Facebook; the endpoint name comes from a string
 * resource.
 */
public class FacebookGetNewFriendsRequest extends FacebookAPIRequest<FacebookGetNewFriendsResponse> {

    private static final long serialVersionUID = -517075873045991873L;

    /**
     * Constructor to build request for the new connections between facebook and garsavex users
     */
    public FacebookGetNewFriendsRequest(Context context) {
        super(context);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_facebook_new_friends;
    }

    @Override
    public FacebookGetNewFriendsResponse buildResponse(HttpResponse httpResponse, Exception throwable) {
        return new FacebookGetNewFriendsResponse(this,httpResponse,throwable);
    }
}
