/*
 * Receives the Facebook Graph user after sign-in and copies its id, names and email into the
 * shared UserData held by DataController. It then starts the app's own asynchronous Facebook
 * login, whose result goes to FacebookUserLoginListener.
 */
package com.garsavex.activities.fragments.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.garsavex.DataController;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.api.APIManager;
import com.garsavex.models.Language;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.models.userdata.UserData;

import org.json.JSONException;

public class FacebookUserInfoRequestListener implements Request.GraphUserCallback
{

	private LoginFragment	mLoginFragment;
	private Session			mSession;
	private Language		mLanguage;
	private Activity		mActivity;

	public FacebookUserInfoRequestListener(Activity activity, LoginFragment loginFragment, Language language,
	                Session session)
	{
		mSession = session;
		mLoginFragment = loginFragment;
		mActivity = activity;
		mLanguage = language;
	}

	@Override
	public void onCompleted(GraphUser user, Response response)
	{
		// Results for a session that is no longer the active one are ignored, so a callback from
		// an earlier sign-in cannot replace the current user.
		if (mSession == Session.getActiveSession())
		{
			if (user != null)
			{
				mLoginFragment.safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);

				FacebookUserInfo fbUserInfo = null;
				try
				{
					// getString throws JSONException when the Graph JSON has no email key; that
					// case is only logged, and the flow continues with fbUserInfo still null.
					fbUserInfo = new FacebookUserInfo(null, user.getId(), user.getFirstName(), user.getLastName(),
					                user.getInnerJSONObject().getString("email"));

				}
				catch (JSONException e)
				{
					Log.d("garsavex", "error while parsing EMAIL from Facebook user info");
				}

				// UserData is created on first use and registered with DataController, so the
				// login listener later finds the same instance.
				UserData userData = DataController.getInstance().getUserData();
				if (userData == null)
				{
					userData = new UserData();
					DataController.getInstance().setUserData(userData);
				}

				userData.setFacebookUserData(fbUserInfo);

				APIManager.getInstance().loginFacebookUserASync(mActivity, mLanguage, userData,
				                new FacebookUserLoginListener((IActivity) mActivity, mLoginFragment));
			}
		}

		// This runs apart from the session test, so a Graph error dismisses the wait dialog even
		// for a stale session.
		if (response.getError() != null)
		{
			mLoginFragment.safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
			Log.d("garsavex", "FACEBOOK: error in response while retrieving user info");
		}

	}
}
