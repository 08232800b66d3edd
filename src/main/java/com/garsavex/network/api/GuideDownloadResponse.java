/*
 * Adds nothing to BinaryResponse; the protected constructor passes request, HTTP response and
 * exception straight to it.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

/**
 * Guide download response
 */
public class GuideDownloadResponse extends BinaryResponse {

	protected GuideDownloadResponse(
			Request request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

}
