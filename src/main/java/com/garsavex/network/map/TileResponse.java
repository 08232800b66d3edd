/*
 * Hands the raw HTTP body of a tile request to the caller as a stream instead of parsing it, which
 * is why parse() does nothing.
 */
package com.garsavex.network.map;

import android.util.Log;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class TileResponse extends Response {

	public <T extends Response> TileResponse(Request<T> request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	/**
	 * Returns null if there is no HTTP response, or if opening the content fails, in which case
	 * the exception is recorded.
	 */
	public InputStream getStream() {
		InputStream is = null;
		if (getHttpResponse() == null) {
			return null;
		}
		try {
			HttpEntity entity = getHttpResponse().getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e("garsavex", "", e); //$NON-NLS-1$ //$NON-NLS-2$
			setException(e);
		}
		return is;
	}

	@Override
	public void parse() {
		// nop
	}
}
