/*
 * A language-prefixed request that sends the device id hash and the given product id as query
 * parameters. It adds the query text only when that is non-null and non-empty. Replies are parsed
 * by AddDeviceToCouponResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class AddDeviceToCouponRequest extends APIRequest<AddDeviceToCouponResponse> {

	private static final long serialVersionUID = 1325294894734451408L;

	public AddDeviceToCouponRequest(Context context, Language language, String query, String inAppId) {
		super(context, language);
		// Unlike AbstractDeviceInfoRequest, this adds only the hash, with no carrier data or
		// timestamp.
		addQueryParams("ua_hash", DataController.getInstance().getDeviceInfo(context).getDeviceIdHash());

		addQueryParams("product_id", inAppId);
		if (query != null && query.length() > 0) {
			addQueryParams("query", query);
		}
	}

	@Override
	public AddDeviceToCouponResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new AddDeviceToCouponResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_add_device_to_coupon;
	}

}
