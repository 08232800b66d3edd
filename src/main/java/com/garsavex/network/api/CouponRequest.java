/*
 * Coupon requests whose object id is a type value plus a POI id, so REDEEM with 42 gives
 * redeem/42. They carry the device parameters of AbstractDeviceInfoRequest. The two-argument
 * constructor asks for notification/1. Offline, getFakeResponse returns a reply saying no coupon
 * was found.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineFakeResponse;

import org.apache.http.HttpResponse;

public class CouponRequest extends AbstractDeviceInfoRequest<CouponResponse> implements OfflineFakeResponse<CouponResponse, CouponRequest> {

	private static final long serialVersionUID = 525227861383522901L;

	public enum CouponRequestType {
		HAS_VALID("has_valid"), REDEEM("redeem"), NOTIFICATION("notification"), FIRST_STARTUP_NOTIFICATION("first_startup_notification");

		private String mValue;

		private CouponRequestType(String value) {
			mValue = value;
		}

		private String getUrlSuffix(int poiId) {
			return mValue + "/" + poiId;
		}
	}

	public CouponRequest(Context context, Language language, CouponRequestType type, int poiId, String productId, String query) {
		super(context, language, type.getUrlSuffix(poiId));
		// productId becomes product_id and query becomes code. Each is added only when non-null,
		// so an empty string is still sent.
		if (productId != null) {
			addQueryParams("product_id", productId);

		}
		if (query != null) {
			addQueryParams("code", query);
		}
	}

	public CouponRequest(Context context, Language language) {
		super(context, language, CouponRequestType.NOTIFICATION.getUrlSuffix(1));
	}

	@Override
	public CouponResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new CouponResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_coupon;
	}

	@Override
	public CouponResponse getFakeResponse(CouponRequest request) {
		// The fake reply's status and error code are CouponResponse's no-coupon constants, so
		// callers comparing against them treat it like a real no-coupon answer.
		CouponResponse response = new CouponResponse(request, null, null);
		response.setStatus(CouponResponse.STATUS_NO_COUPON);
		response.setErrorCode(CouponResponse.ERROR_CODE_NO_COUPON);
		response.setMessage(null);
		return response;
	}
}
