/*
 * Binary reply for the node index database download; it adds nothing to BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

/**
 * Guide node index database download response
 */
public class GuideNodeIndexDbDownloadResponse extends BinaryResponse {

	protected GuideNodeIndexDbDownloadResponse(
			Request request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

}
