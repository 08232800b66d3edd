/*
 * Follows a list of friends by POSTing a form body to the follow method, keeping the usual API
 * query parameters, including fbr, in the URL. buildMethod builds the body and appends form and
 * accept headers to the stored header list. It then copies those headers onto the POST with
 * setHeaders.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;

import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class FacebookFollowFriendsRequest extends FacebookAPIRequest<FacebookFollowFriendsResponse> {

	private static final long serialVersionUID = 5882789294497424844L;
	private List<Integer> mFriendsIds;

	/**
	 * mFriendsIds is assigned after the super constructor has returned, so doInit cannot see it;
	 * only buildMethod reads it.
	 */
	public FacebookFollowFriendsRequest(Context context, List<Integer> friendsIds, Language language) {
		super(context, language);
		this.mFriendsIds = friendsIds;
		setLanguageSensitive(true);
	}

	@Override
	protected HttpUriRequest buildMethod(NetworkManager networkManager) throws MalformedURLException {
		// Ids become repeated follow fields, so [3, 8] gives follow=3&follow=8, and an empty list
		// gives an empty body.
		String followData = "";
		int i = 0;
		for (Integer friendId : mFriendsIds) {
			if (i > 0) {
				followData += "&";
			}
			followData += "follow=" + friendId;
			i++;
		}
		Log.d("garsavex", "DDEBUG Facebook: follow friends data: " + followData);
		HttpPost method = new HttpPost(build(networkManager));

		try {
			StringEntity entity = new StringEntity(followData, "UTF-8");
			addHeader("Content-Type", "application/x-www-form-urlencoded");
			addHeader("Accept", "*/*");
			addHeader("Accept-Encoding", "gzip, deflate");
			addHeader("Accept-Language", "en-us");

			method.setEntity(entity);
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}

		// Must come after the addHeader calls so the form headers reach the POST.
		setHeaders(method);

		return method;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_facebook_follow_friends;
	}

	@Override
	public FacebookFollowFriendsResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new FacebookFollowFriendsResponse(this, httpResponse, exception);
	}

	@Override
	protected boolean shouldAddPartnerId() {
		return true;
	}
}
