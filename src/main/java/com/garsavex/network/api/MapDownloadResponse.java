/*
 * Holds no state of its own; its protected constructor hands all three arguments unchanged to
 * BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

/**
 * Map download response
 */
public class MapDownloadResponse extends BinaryResponse {

	protected MapDownloadResponse(
			Request request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

}
