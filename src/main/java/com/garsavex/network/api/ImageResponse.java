/*
 * Binary reply that holds the image bytes from an ImageRequest.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class ImageResponse extends BinaryResponse {

	protected ImageResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}
}
