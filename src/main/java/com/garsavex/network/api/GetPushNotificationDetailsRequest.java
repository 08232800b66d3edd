/*
 * Fetches the details of one push notification by its id. It adds market and app identifier
 * values, both read from resources, on top of the device-info base request.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetPushNotificationDetailsRequest extends
		AbstractDeviceInfoRequest<GetPushNotificationDetailsResponse> {

	private static final long serialVersionUID = -9027293533589259656L;

	public GetPushNotificationDetailsRequest(Context context,
			Language language, int pushIdent) {
		// Passes null as the third argument to the device-info base constructor.
		super(context, language, null);
		addQueryParams("push_notification_id", pushIdent);
		// market_id and app_identifier come from integer and string resources, so they are fixed
		// per app build.
		addQueryParams("market_id",
				context.getResources().getInteger(R.integer.market_id));
		addQueryParams("app_identifier", context.getResources().getString(
				R.string.java_package));
	}

	@Override
	public GetPushNotificationDetailsResponse buildResponse(
			HttpResponse httpResponse, Exception throwable) {
		return new GetPushNotificationDetailsResponse(this, httpResponse,
				throwable);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_push_notification_details;
	}

}
