/*
 * Sends a review comment as the review query parameter, with the place id as the object id, so
 * place 42 ends the path in /42. For offline use, getFakeResponse builds an AddReviewResponse with
 * no HTTP reply, which therefore reports requestFailed. It fills the message of that response from
 * resources.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineSerializable;

import org.apache.http.HttpResponse;

public class AddReviewRequest extends APIRequest<AddReviewResponse> implements OfflineSerializable<AddReviewResponse, AddReviewRequest> {

	private static final long serialVersionUID = 7093669817731244426L;

	public AddReviewRequest(Context context, Language language, int placeId, String comment) {
		super(context, language, Integer.toString(placeId));
		addQueryParams("review", comment);
	}

	@Override
	public AddReviewResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new AddReviewResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_add_review;
	}

	@Override
	public AddReviewResponse getFakeResponse(AddReviewRequest r) {
		AddReviewResponse ret = new AddReviewResponse(r, null, null);
		DataController dataController = DataController.getInstance();
		// Status OK is set only when user data exists; otherwise the logged-out message is used
		// and no status is set here.
		if (dataController.hasUserData()) {
			ret.setMessage(r.getContext().getString(R.string.offline_request_msg_add_review));
			ret.setStatus("OK");
		} else {
			ret.setMessage(r.getContext().getString(R.string.offline_request_msg_add_review_logged_out));
		}
		return ret;
	}

	@Override
	public int getSerializationFlags() {
		return 16;
	}

}
