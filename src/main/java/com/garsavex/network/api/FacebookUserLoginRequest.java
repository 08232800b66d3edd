/*
 * Logs a user in through Facebook, asking for favourite places in the same reply. The reply is
 * parsed by FacebookUserLoginResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

import org.apache.http.HttpResponse;

public class FacebookUserLoginRequest extends FacebookAPIRequest<FacebookUserLoginResponse> {

	private static final long serialVersionUID = 1875397811181210498L;

	public FacebookUserLoginRequest(Context context) {
		super(context);
		// Always sends fav_places=1 with the login.
		addQueryParams("fav_places", 1);
	}

	@Override
	protected boolean shouldAddPartnerId() {
		return false;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_facebookuser_login;
	}

	@Override
	public FacebookUserLoginResponse buildResponse(HttpResponse httpResponse,
			Exception throwable) {
		return new FacebookUserLoginResponse(this, httpResponse, throwable);
	}

}
