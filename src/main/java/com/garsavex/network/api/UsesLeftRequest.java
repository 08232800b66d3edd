/*
 * Asks the server how many uses are left. It sends the device id hash from DataController's device
 * info as "ua_hash", plus an optional query, and UsesLeftResponse parses the reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class UsesLeftRequest extends APIRequest<UsesLeftResponse>{


	private static final long serialVersionUID = -1555039149210548288L;

	public UsesLeftRequest(Context context, Language language, String query) {	
		super(context, language);
		
		addQueryParams("ua_hash", DataController.getInstance().getDeviceInfo(context).getDeviceIdHash());
		
		// A null or empty query omits the parameter entirely.
		if (query != null && query.length() > 0) {
			addQueryParams("query", query);
		}	
	}
	@Override
	public UsesLeftResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new UsesLeftResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_uses_left;
	}

}
