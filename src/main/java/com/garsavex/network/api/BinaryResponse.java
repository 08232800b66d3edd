/*
 * Leaves the reply body unparsed and hands it out as a stream.
 */
package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.network.Request;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class BinaryResponse extends APIResponse {
	protected BinaryResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	public InputStream getStream() {
		if (getHttpResponse() == null) {
			return null;
		}
		// Any failure, including a reply without an entity, is logged and recorded with
		// setException, so requestFailed turns true and null is returned.
		InputStream stream = null;
		try {
			stream = getHttpResponse().getEntity().getContent();
		} catch (Exception e) {
			Log.e("garsavex", "", e);
			setException(e);
		}
		return stream;
	}

	@Override
	public void parse() {
		// doing nothing
	}
}
