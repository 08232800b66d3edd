/*
 * Requests the splash screen image, answered by ImageResponse. The second constructor makes the
 * request conditional with an If-Modified-Since header.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import java.util.Date;

import org.apache.http.HttpResponse;

public class SplashScreenRequest extends AbstractDeviceInfoRequest<ImageResponse> {

	private static final long serialVersionUID = 2494394465604756452L;

	public SplashScreenRequest(Context context, Language language) {
		super(context, language, null);
	}

	public SplashScreenRequest(Context context, Language language, long lastModified) {
		super(context, language, null);
		// Date(long) reads lastModified as milliseconds since the epoch, so callers must pass a
		// value in that unit.
		super.addIfModifiedSinceHeader(new Date(lastModified));
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_splash;

	}

	@Override
	public ImageResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new ImageResponse(this, httpResponse, exception);
	}
}
