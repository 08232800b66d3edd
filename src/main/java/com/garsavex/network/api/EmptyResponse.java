/*
 * For calls whose body is not needed; parse does nothing, so only requestFailed and the exception
 * are left to check.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class EmptyResponse extends APIResponse {

	protected EmptyResponse(Request<EmptyResponse> request, HttpResponse httpResponse,
						 Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	public void parse() {

	}
}
