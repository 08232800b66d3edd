/*
 * Builds the plain sign-up request: password, username, email and newsletter choice go out as
 * query parameters under the language given to the base class. RegistrationResponse parses the
 * reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class RegistrationRequest extends APIRequest<RegistrationResponse> {

	private static final long serialVersionUID = 9131808797655168539L;

	public RegistrationRequest(Context context, Language language, String userName,
			String password, String email, boolean wantsNewsletter) {
		super(context, language);
		addQueryParams("password", password);
		addQueryParams("username", userName);
		addQueryParams("email", email);
		// Sent as the strings "1"/"0".
		addQueryParams("newsletter", wantsNewsletter ? "1" : "0");
	}

	@Override
	public RegistrationResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new RegistrationResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_signup;
	}
}
