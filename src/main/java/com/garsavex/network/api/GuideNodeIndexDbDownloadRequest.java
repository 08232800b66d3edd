/*
 * Requests a guide's node index database as SQLite. It adds an If-Modified-Since header from the
 * stored node-index timestamp and a trip id when one is set.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;

import org.apache.http.HttpResponse;

/**
 * Guide node index database download request
 */
public class GuideNodeIndexDbDownloadRequest extends APIRequest<GuideNodeIndexDbDownloadResponse> {

	private static final long serialVersionUID = 405946941719609440L;


	/**
	 * Constructor
	 * 
	 * @param metaData
	 *            Guide meta data
	 */
	public GuideNodeIndexDbDownloadRequest(Context context, Guide metaData) {
		super(context, metaData.getLanguage());
		setObjectId(String.valueOf(metaData.getLocationId()));
		addQueryParams("content-type", "application/x-sqlite");
		try {
			// Uses the first purchase-info entry, cast to GuidePurchaseState. An empty set, a
			// failed cast or a null timestamp lands in the catch, and the request goes out without
			// the header.
			addIfModifiedSinceHeader(((GuidePurchaseState) metaData.getPurchaseInfo().first()).getTimestampNodeIndex());
		} catch(Exception e) {
			e.printStackTrace();
		}
		// A trip id of 0 leaves trip_id out, as in GuideDownloadRequest.
		if (metaData.getTripId() != 0){
			addQueryParams("trip_id", Integer.valueOf(metaData.getTripId()));
		}
	}

	@Override
	public GuideNodeIndexDbDownloadResponse buildResponse(HttpResponse httpResponse,
			Exception throwable) {
		return new GuideNodeIndexDbDownloadResponse(this, httpResponse, throwable);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_node_index_db;
	}
}
