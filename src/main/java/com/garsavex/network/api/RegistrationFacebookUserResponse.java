/*
 * Parses the JSON reply to the Facebook sign-up. It reads the integer "success" into the inherited
 * mSuccess and keeps an optional "message". On success, it copies the returned username and id,
 * plus the password held by the request, into the UserData shared through DataController, creating
 * and registering a new UserData when none exists.
 */
package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.models.userdata.UserData;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFacebookUserResponse extends JSONResponse {

	private String mRegistrationMessage = null;

	protected RegistrationFacebookUserResponse(RegistrationFacebookUserRequest request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	public void parse() {

		InputStream is = null;
		// Any failure here is logged and parsing stops, leaving every field unset. This includes a
		// null response or entity, which raises a NullPointerException caught by this broad catch.
		try {
			is = getHttpResponse().getEntity().getContent();
		} catch (Exception e1) {
			Log.e("garsavex", "", e1);
			return;
		}

		try {
			JSONObject json = new JSONObject(convertStreamToString(is));

			// getInt throws JSONException if "success" is missing, which skips everything after
			// it.
			mSuccess = json.getInt("success");
			if (json.isNull("message") == false) {
				mRegistrationMessage = json.getString("message");
			}

			if (isSuccessful()) {
				// getJSONObject throws JSONException when "user" is absent, so that case also ends
				// in the catch below.
				JSONObject jsonArr = json.getJSONObject("user");
				if (jsonArr != null) {
					String name = jsonArr.getString("username");
					String id = jsonArr.getString("id");
					// The cast holds because the constructor accepts only a
					// RegistrationFacebookUserRequest.
					RegistrationFacebookUserRequest req = ((RegistrationFacebookUserRequest) getRequest());
					String pwd = req.getPassword();

					// reuse the current user data or create a new one
					UserData userData = DataController.getInstance().getUserData();
					if (userData == null) {
						userData = new UserData();
						DataController.getInstance().setUserData(userData);
					}

					userData.setName(name);
					userData.setPassword(pwd);
					// Integer.parseInt raises NumberFormatException for a non-numeric id, and the
					// JSONException catch below does not handle it.
					userData.setId(Integer.parseInt(id));

				}
			}

		} catch (JSONException jsonErr) {
			Log.e("garsavex", "", jsonErr);
		}
	}

	public String getRegistrationMessage() {
		return mRegistrationMessage;
	}

}
