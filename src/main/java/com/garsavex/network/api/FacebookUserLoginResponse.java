package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.network.Request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a Facebook login reply into user name, user id and favourite place ids.
 */
public class FacebookUserLoginResponse extends JSONResponse {

	private String mUserName = null;
	private String mUserId = null;
	private List<Integer> mFavouritePlacesIds = null;

	protected FacebookUserLoginResponse(
			Request<? extends APIResponse> request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	public void parse() {
		InputStream resultStream = null;
		try {
			resultStream = getHttpResponse().getEntity().getContent();
		} catch (Exception e) {
			Log.e("garsavex", "", e);
			return;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(convertStreamToString(resultStream));
			mSuccess = jsonObject.getInt("success");
			// User fields are read only on success; on failure all three getters return null.
			if (isSuccessful()) {
				final JSONObject user = jsonObject.getJSONObject("user");
				mUserName = user.getString("username");
				mUserId = user.getString("id");

				// Must be present on success; if it is missing, name and id are already set but
				// the list stays null.
				final JSONArray favpop = jsonObject.getJSONArray("fav_places");
				mFavouritePlacesIds = new ArrayList<Integer>();
				for (int k = 0; k < favpop.length(); k++) {
					// The list is assigned before the loop, so a non-numeric entry leaves the ids
					// read before it.
					mFavouritePlacesIds.add(favpop.getInt(k));
				}
			}
		} catch (JSONException e) {
			Log.e("garsavex", "", e);
		}
	}

	/**
	 * Returns the user name
	 * 
	 * @return user Name if successful and loginname was returned null otherwise
	 */
	public String getUserName() {
		return mUserName;

	}

	/**
	 * Returns the user id
	 * 
	 * @return userId provided by backend
	 */
	public String getUserId() {

		return mUserId;
	}

	/**
	 * Returns the people favourite places Ids
	 * 
	 * @return A list of places favourites (POIs) if successful and pois returned
	 *         or null otherwise
	 */
	public List<Integer> getFavouritePlacesIds() {

		return mFavouritePlacesIds;

	}
}
