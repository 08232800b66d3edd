/*
 * Searches the guide catalogue, sending the market id and an optional free-text query. When
 * offline, getFakeResponse supplies a SearchGuideResponse that carries no HTTP response, has
 * status "OK" and shows a localized offline message.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineFakeResponse;

import org.apache.http.HttpResponse;

public class SearchGuideRequest extends APIRequest<SearchGuideResponse> implements
		OfflineFakeResponse<SearchGuideResponse, SearchGuideRequest> {

	private static final long serialVersionUID = -244355018420353943L;

	public SearchGuideRequest(Context context, Language language, String query) {
		super(context, language);

		addQueryParams("market_id", context.getString(R.integer.market_id));

		// A null or empty query leaves the parameter out entirely rather than sending an empty
		// value.
		if (query != null && query.length() > 0) {
			addQueryParams("query", query);
		}
	}

	@Override
	public SearchGuideResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new SearchGuideResponse(getLanguage(), this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_search_guides;
	}

	@Override
	public SearchGuideResponse getFakeResponse(
			SearchGuideRequest request) {
		// No HttpResponse or exception is attached, and no guides are added here, so the guide
		// list starts empty.
		SearchGuideResponse response = new SearchGuideResponse(request.getLanguage(), request, null,
				null);
		response.setStatus("OK");
		response.setMessage(request.getContext().getString(R.string.offline_request_msg_search));
		return response;
	}

}
