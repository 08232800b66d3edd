/*
 * Reads the body of a follow-friends call as JSON and stores its integer "success" field in the
 * shared mSuccess. Nothing else is read from the reply.
 */
package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.network.Request;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFollowFriendsResponse extends JSONResponse {

	protected FacebookFollowFriendsResponse(
			Request<? extends APIResponse> request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	public void parse() {
		// If the entity or its stream can't be obtained, the error is logged and parse returns
		// with mSuccess left as it was.
		InputStream resultStream = null;
		try {
			resultStream = getHttpResponse().getEntity().getContent();
		} catch (Exception e) {
			Log.e("garsavex", "", e);
			return;
		}
		
		try {
			JSONObject object = new JSONObject(
					convertStreamToString(resultStream));
			mSuccess =object.getInt("success");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
