/*
 * Base for Facebook-related API calls. Its doInit hook runs inside the APIRequest constructor.
 * When Facebook user data exists, it adds an fbr query parameter holding a JSON object with status
 * connected and an authResponse of access token, user id and expiry.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;
import com.garsavex.DataController;
import com.garsavex.models.Language;
import com.garsavex.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Should be used for all facebook related requests. Base implementation only initializes the facebook access data.
 */
public abstract class FacebookAPIRequest<T extends Response> extends APIRequest<T> {

	private static final long serialVersionUID = -4113191665812839108L;

	public FacebookAPIRequest(Context context) {
		super(context);
	}

	public FacebookAPIRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	protected void doInit() {
		DataController dataController = DataController.getInstance();
		// Without user data, only an error is logged and no fbr parameter is added.
		if (dataController.getUserData() == null
				|| dataController.getUserData().getFacebookUserData() == null
				) {
			Log.e("garsavex", "DDEBUG FACEBOOK: no facebook user data");
		} else {
			JSONObject authResponse = new JSONObject();
			String accessToken = Session.getActiveSession().getAccessToken();
			try {
				authResponse.put("accessToken", accessToken);
				String facebookUserId = dataController.getUserData().getFacebookUserData().getFacebookId();
				authResponse.put("userID", facebookUserId);
				// The expiry is converted from milliseconds to seconds, so 90000 ms gives 90.
				authResponse.put("expiresIn", Session.getActiveSession().getExpirationDate().getTime() / 1000);
				JSONObject fbResponse = new JSONObject();
				fbResponse.put("authResponse", authResponse);
				fbResponse.put("status", "connected");
				// Added only after every put succeeds; a JSONException prints its trace and leaves
				// the request without fbr.
				addQueryParams("fbr", fbResponse.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
