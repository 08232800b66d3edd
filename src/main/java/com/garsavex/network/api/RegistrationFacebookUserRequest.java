/*
 * Builds the sign-up request for an account linked to Facebook. Username, password, the Facebook
 * email, sex, newsletter choice, "remember", access token and Facebook id are all sent as query
 * parameters. The password is also kept on the request so the response can store it in the user
 * data.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.userdata.FacebookUserInfo;

import org.apache.http.HttpResponse;

public class RegistrationFacebookUserRequest extends APIRequest<RegistrationFacebookUserResponse> {

	private static final long serialVersionUID = -1596213983371194180L;
	/**
	 * Read back by RegistrationFacebookUserResponse after a successful sign-up.
	 */
	String mPassword = null;

	public RegistrationFacebookUserRequest(Context context, String username, String password,
			boolean wantsNewsletter, FacebookUserInfo fbUserInfo, String facebookAccessToken) {

		super(context);

		mPassword = password;

		addQueryParams("username", username);
		addQueryParams("password", password);
		addQueryParams("email", fbUserInfo.getEmail());
		// Any gender other than Male, null included, is sent as "f".
		addQueryParams("sex",
				fbUserInfo.getGender() == FacebookUserInfo.Gender.Male ? "m" : "f");
		// Sent as an int 1/0 here, whereas RegistrationRequest sends the strings "1"/"0".
		addQueryParams("newsletter", wantsNewsletter ? 1 : 0);
		addQueryParams("remember", "on");

		addQueryParams("fb_access_token", facebookAccessToken);
		addQueryParams("fb_uid", fbUserInfo.getFacebookId());

	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_facebookuser_register;
	}

	@Override
	public RegistrationFacebookUserResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new RegistrationFacebookUserResponse(this, httpResponse, exception);
	}

	public String getPassword() {
		return mPassword;

	}

}
