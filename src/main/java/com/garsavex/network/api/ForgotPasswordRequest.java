/*
 * Asks the server to send a password reset for an email address. The address goes as the "email"
 * query parameter, and the reply is parsed as XML.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ForgotPasswordRequest extends
		APIRequest<ForgotPasswordResponse> {

	private static final long serialVersionUID = 8339224299272318645L;

	public ForgotPasswordRequest(Context context,
			Language language, String email) {
		super(context, language);
		// The email is added as given; no check is made here.
		addQueryParams("email", email);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_forgot_password;
	}

	@Override
	public ForgotPasswordResponse buildResponse(
			HttpResponse httpResponse, Exception throwable) {
		return new ForgotPasswordResponse(this, httpResponse, throwable);
	}

}
