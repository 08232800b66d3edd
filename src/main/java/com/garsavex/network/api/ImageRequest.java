/*
 * Fetches the bytes of an image by media id and optional size. It can add an If-Modified-Since
 * header, and it uses plain HTTP.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

import java.util.Date;

import org.apache.http.HttpResponse;

/**
 * Simple API Request for loading bytes of an image.
 */
public class ImageRequest extends APIRequest<ImageResponse> {
	
	private static final long serialVersionUID = 2172796446469903573L;
	
	public ImageRequest(Context context, int mediaId, ImageFormat format) {
		super(context);
		// Object id is the media id plus the format suffix, e.g. 1234 with F300x200 gives
		// "1234/300x200"; a null format gives just "1234".
		StringBuilder objectId = new StringBuilder(Integer.toString(mediaId));
		if(format != null) {
			objectId.append(format.getUrlPart());
		}		
		setObjectId(objectId.toString());
	}

	public ImageRequest(Context context, int mediaId, ImageFormat format, long lastModified) {
		this(context, mediaId, format);
		// lastModified is in epoch milliseconds, as java.util.Date expects.
		addIfModifiedSinceHeader(new Date(lastModified));
	}

	@Override
	public ImageResponse buildResponse(HttpResponse httpResponse, Exception throwable) {
		return new ImageResponse(this, httpResponse, throwable);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_img_by_mediaid;
	}
	
	@Override
	protected boolean useHttps() {
		return false;
	}
}
