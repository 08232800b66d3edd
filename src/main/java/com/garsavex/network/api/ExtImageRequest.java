/*
 * Requests an external image by passing its URL as the url query parameter, with no language
 * prefix. It always uses plain HTTP on port 80, whatever the HTTPS resource switch says.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

import java.util.Date;

import org.apache.http.HttpResponse;

public class ExtImageRequest extends APIRequest<ImageResponse> {
	private static final long serialVersionUID = 1010053601641012956L;

	public ExtImageRequest(Context context, String url, ImageFormat format) {
		super(context);
		// A null format leaves the object id empty but not null, so APIRequest.build still appends
		// a slash after the method name.
		StringBuilder objectId = new StringBuilder();
		if (format != null) {
			objectId.append(format.getUrlPart());
		}
		addQueryParams("url", url);

		setObjectId(objectId.toString());
	}

	/**
	 * lastModified is in epoch milliseconds and becomes an If-Modified-Since header.
	 */
	public ExtImageRequest(Context context, String url, ImageFormat format, long lastModified) {
		this(context, url, format);
		addIfModifiedSinceHeader(new Date(lastModified));
	}

	@Override
	public ImageResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new ImageResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_ext_img;
	}

	@Override
	protected boolean useHttps() {
		return false;
	}
}
