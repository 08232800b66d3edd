/*
 * Builds the request to download a guide's data for one location. Mode, maximum supported guide
 * version, user, in-app product and trip are all sent as query parameters, chosen from the Guide,
 * the Mode and the optional UserData.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.userdata.UserData;
import com.garsavex.services.download.Mode;

import org.apache.http.HttpResponse;

/**
 * Guide Download request
 */
public class GuideDownloadRequest extends APIRequest<GuideDownloadResponse> {

	private static final long serialVersionUID = 405946941719609440L;


	/**
	 * Constructor
	 * 
	 * @param metaData
	 *            Guide meta data
	 * @param mode
	 *            The mode that contains the API Information (Production or
	 *            "Previw")
	 * @param userData
	 *            The User data
	 */
	public GuideDownloadRequest(Context context, Guide metaData, Mode mode,
			UserData userData) {
		super(context, metaData.getLanguage());
		// The location id is the object id in the request path.
		setObjectId(String.valueOf(metaData.getLocationId()));
		addQueryParams("mode", mode.name());
		addQueryParams("max_guide_version_supported",
				context.getResources().getInteger(
						R.integer.max_guide_version_supported));
		addQueryParams("content-type", "application/x-sqlite");
		// Without user data the literal "anonymous" is sent; otherwise the numeric id, e.g. 17
		// gives user=17.
		addQueryParams("user", userData != null ? Long.toString(userData.getId()) : "anonymous");
		// The in-app product id is sent only for the PREMIUM, BASIC_FREE and BASIC_PAID states;
		// any other state, or null, sends none.
		if (GuidePurchaseState.PurchaseState.PREMIUM.equals(metaData.getPurchaseState())
				||GuidePurchaseState.PurchaseState.BASIC_FREE.equals(metaData.getPurchaseState())
				||GuidePurchaseState.PurchaseState.BASIC_PAID.equals(metaData.getPurchaseState())) {
			addQueryParams("iapp_id", metaData.getInAppProductId());
		}
		Log.v("garsavex", "DDEBUG download tripId: " + metaData.getTripId());
		// A trip id of 0 means no trip, so the parameter is left out.
		if (metaData.getTripId() != 0){
			addQueryParams("trip_id", Integer.valueOf(metaData.getTripId()));
		}
	}

	@Override
	public GuideDownloadResponse buildResponse(HttpResponse httpResponse,
			Exception throwable) {
		return new GuideDownloadResponse(this, httpResponse, throwable);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide;
	}
}
