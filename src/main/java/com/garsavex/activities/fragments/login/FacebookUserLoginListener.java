/*
 * Handles the app server's answer to a Facebook login. A failed answer sends the user to
 * registration. A successful one fills the shared UserData with the server's id, name and
 * favourite place ids, attaches the favourite-place chapters read from the local database, and
 * switches the login fragment to its logged-in view.
 */
package com.garsavex.activities.fragments.login;

import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.api.APITaskListener;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.api.FacebookUserLoginResponse;

class FacebookUserLoginListener extends AbstractActivityAPIListener<FacebookUserLoginResponse>
{
	private static final long	serialVersionUID	= -3373745208549085653L;
	
	private LoginFragment				mLoginFragment;
	
	public FacebookUserLoginListener(IActivity pActivity, LoginFragment loginFragment)
	{
		super(pActivity);
		mLoginFragment = loginFragment;
	}
	
	@Override
	protected void doOnDone(int taskId, FacebookUserLoginResponse response)
	{
		UserData userData;
		// The wait dialog is closed first, whichever branch follows.
		mLoginFragment.safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
		
		if (!response.isSuccessful())
		{
			// user doesn't exist, open registration
			mLoginFragment.showFacebookRegistrationActivity();
		}
		else
		{
			userData = DataController.getInstance().getUserData();
			if (userData == null)
			{
				userData = new UserData();
				DataController.getInstance().setUserData(userData);
			}
			// The user id arrives as a string; Integer.parseInt throws NumberFormatException if it
			// is not a decimal integer.
			userData.setId(Integer.parseInt(response.getUserId()));
			userData.setName(response.getUserName());
			
			for (Integer favPlaceId : response.getFavouritePlacesIds())
			{
				userData.addFavoritePlace(favPlaceId);
			}
			
			// A database failure is only logged. The user is still shown as logged in, but the
			// favourite chapters are not set.
			try
			{
				DatabaseManager dbManager = DatabaseManager.connectedInstance(mLoginFragment.getActivity(), null);
				ResultSet<FavoritePlacesChapter> favcitysChapters = dbManager.getResultSet(FavoritePlacesChapter.class);
				userData.setFavoritePlaces(favcitysChapters);
			}
			catch (DatabaseManagerException e)
			{
				Log.e("garsavex", "Garsavex Facebook Login, favourites chapters parsing error", e);
			}
			
			
			mLoginFragment.showLoggedInView(userData.getName());
		}
		
	}
	
	@Override
	protected void doOnError(APITaskListener.ErrorCause cause, int taskId, FacebookUserLoginResponse networkResponse, Exception exception)
	{
		super.doOnError(cause, taskId, networkResponse, exception);
		// The dialog is also dismissed here, after the base class has handled the error.
		mLoginFragment.safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
		Log.e("garsavex", "FacebookUserLoginListener:" + exception.getMessage());
	}
	
}
