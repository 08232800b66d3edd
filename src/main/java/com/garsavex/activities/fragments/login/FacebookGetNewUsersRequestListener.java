/*
 * Handles the server's reply to a request for a user's new Facebook friends. When the reply
 * carries at least one friend id, the login fragment opens the screen for following them; errors
 * go to the base listener first and are then logged.
 */
package com.garsavex.activities.fragments.login;

import android.util.Log;

import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.IActivity;
import com.garsavex.api.APITaskListener;
import com.garsavex.network.api.FacebookGetNewFriendsResponse;

public class FacebookGetNewUsersRequestListener extends AbstractActivityAPIListener<FacebookGetNewFriendsResponse>
{
	private static final long	serialVersionUID	= 6203999897065499301L;
	
	private LoginFragment				mLoginFragment;
	
	public FacebookGetNewUsersRequestListener(IActivity pActivity, LoginFragment loginFragment)
	{
		super(pActivity);
		mLoginFragment = loginFragment;
	}
	
	@Override
	protected void doOnDone(int taskId, FacebookGetNewFriendsResponse response)
	{
		// A null or empty id list means there is nobody to follow, so nothing is shown.
		if (response.getFriendsIds() != null && response.getFriendsIds().size() > 0)
		{
			mLoginFragment.showFacebookFollowFriendsActivity(response.getFriendsIds());
		}
	}
	
	@Override
	protected void doOnError(APITaskListener.ErrorCause cause, int taskId, FacebookGetNewFriendsResponse networkResponse,
	                Exception exception)
	{
		super.doOnError(cause, taskId, networkResponse, exception);
		Log.e("garsavex", "DDEBUG Facebook: error getting new friends: " + exception.getMessage());
	}
	
}
