/*
 * Builds a POST that asks the server to follow one user. The id is sent as a form-encoded body,
 * and it is copied into the FollowFriendResponse so the caller can tell which user the reply
 * concerns.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;

import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * This class represents an API Request for following friends
 */
public class FollowFriendRequest extends APIRequest<FollowFriendResponse> {

    private static final long serialVersionUID = -204159258193938784L;
    /**
     * Id of the user to follow. It goes into the body and is passed on to the response.
     */
    private int mFollowedUserId;


    public FollowFriendRequest(Context context, Language language, int UserId) {

        super(context, language);

        mFollowedUserId = UserId;
        // Marks the request as language sensitive, using the language given to the constructor.
        setLanguageSensitive(true);

    }

    @Override
    protected HttpUriRequest buildMethod(NetworkManager networkManager)
            throws MalformedURLException {
        final HttpPost method = new HttpPost(build(networkManager));

        // create entity, is urlencoded
        String postData = "friend=" + mFollowedUserId;
        StringEntity entity;
        try {
            entity = new StringEntity(postData, "UTF-8");
            // These headers are added only after the entity is created, so if creation fails
            // neither the body nor these headers are set.
            addHeader("Content-Type", "application/x-www-form-urlencoded");
            addHeader("Accept", "*/*");
            addHeader("Accept-Encoding", "gzip, deflate");
            addHeader("Accept-Language", "en-us");
            method.setEntity(entity);

        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        // Runs even when the entity step failed, so the POST is still returned, without a body.
        setHeaders(method);
        return method;
    }

    @Override
    protected boolean shouldAddPartnerId() {
        // Unlike the Facebook login, this call includes the partner id.
        return true;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_follow_user;
    }



    @Override
    public FollowFriendResponse buildResponse(HttpResponse httpResponse,
                                              Exception exception) {
        return new FollowFriendResponse(this, httpResponse, exception,mFollowedUserId);
    }
}
