/*
 * Builds the registration form from the Facebook profile stored in DataController, prefilling the
 * full name and loading the profile picture. onClick checks the fields in a fixed order and only
 * then calls register, which sends the profile read in onCreateView and the active Session's
 * access token to registerFacebookUserAsync. The result is handled on the UI thread: success hides
 * the keyboard and finishes, and failure shows the server's message or a fallback string.
 * onCreateView must run before register, since only it sets mFacebookUserInfo.
 */
package com.garsavex.activities.fragments.registration;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.garsavex.DataController;
import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.RegistrationFacebookUserResponse;

/**
 * Screen where a Facebook user unknown to the server picks a user name and password; closes once
 * the server has registered the Facebook account.
 */
public class FacebookRegistrationFragment extends AbstractFragment
{
	
	/**
	 * Set in onCreateView from the user data; when no Facebook data is stored it stays null, the
	 * form is not prefilled and register passes null on.
	 */
	private FacebookUserInfo	mFacebookUserInfo	= null;
	
	public FacebookRegistrationFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout is set before any findViewById below, which look up views of this content.
		setMainContentView(R.layout.facebook_registration_layout);
		
		// Stored by FacebookUserInfoRequestListener before the login listener opened this screen.
		mFacebookUserInfo = DataController.getInstance().getUserData().getFacebookUserData();
		
		// Without Facebook data the welcome title, name field and picture keep their layout
		// defaults.
		if (mFacebookUserInfo != null)
		{
			TextView welcomeTitle = (TextView) findViewById(R.id.fb_registration_welcome_title);
			welcomeTitle.setText(getString(R.string.fb_registration_welcome_title, mFacebookUserInfo.getFirstName()));
			
			EditText fullnameEdit = (EditText) findViewById(R.id.FacebookRegistration__Fullname);
			// onClick reads this same field, trimmed, as the user name, so first name "X" and last
			// name "Y" are sent as "X Y" unless the user edits it.
			fullnameEdit.setText(mFacebookUserInfo.getFirstName() + " " + mFacebookUserInfo.getLastName());
			
			// A failure to start the picture load is only logged, so the form still opens without
			// the picture.
			try
			{
				ImageView profilePicture = (ImageView) findViewById(R.id.FacebookRegistration__ProfilePicture);
				PhotoManager.getInstance().decorateAsync(getActivity(), profilePicture,
				                "https://graph.facebook.com/" + mFacebookUserInfo.getFacebookId() + "/picture?type=large", ImageFormat.F180, null);
			}
			catch (Exception e)
			{
				Log.e("garsavex", "could not load the facebook profile picture", e);
			}
		}
		
		Button confirmButton = (Button) findViewById(R.id.FacebookRegistration__ConfirmRegistrationButton);
		// Both buttons share this fragment as listener; onClick tells them apart by view id.
		confirmButton.setOnClickListener(this);
		
		Button cancelButton = (Button) findViewById(R.id.FacebookRegistration__CancelRegistrationButton);
		cancelButton.setOnClickListener(this);
		
		TitleBarDecoration titleBarDecoration = getNavigationbarItem();
		titleBarDecoration.setLowerText(getResources().getString(R.string.registration_registration));
		decorateTitleBar(titleBarDecoration);
		
		// These helpers take a "hide" flag, so the visibility resources are negated.
		hideNavigationBar(!getResources().getBoolean(R.bool.registration_navigationbar_visible));
		hideTitleBar(!getResources().getBoolean(R.bool.registration_titlebar_visible));
		return mContentView;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.FacebookRegistration__CancelRegistrationButton)
		{
			// Cancel leaves the screen the same way the back key does, without sending anything.
			getActivity().onBackPressed();
		}
		else if (v.getId() == R.id.FacebookRegistration__ConfirmRegistrationButton)
		{
			// Only the name is trimmed; spaces around a password stay part of it, so the
			// confirmation must match them exactly.
			String userName = ((EditText) findViewById(R.id.FacebookRegistration__Fullname)).getText().toString().trim();
			String password = ((EditText) findViewById(R.id.FacebookRegistration__Password)).getText().toString();
			String passwordConfirm = ((EditText) findViewById(R.id.FacebookRegistration__ConfirmPassword)).getText().toString();
			boolean termsAccepted = ((CheckBox) findViewById(R.id.FacebookRegistration__TACCheckBox)).isChecked();
			boolean wantsNewsletter = ((CheckBox) findViewById(R.id.FacebookRegistration__NewsletterCheckBox)).isChecked();
			
			// The checks stop at the first failure, so one error shows at a time: empty fields,
			// then mismatched passwords, then unaccepted terms, then no connection.
			if (StringUtils.isEmptyString(userName) || StringUtils.isEmptyString(password) || StringUtils.isEmptyString(passwordConfirm))
			{
				showError(getResources().getString(R.string.registration__fill_in_all_required_fields));
			}
			else if (!password.equals(passwordConfirm))
			{
				showError(getResources().getString(R.string.registration__passwords_do_not_match));
			}
			else if (!termsAccepted)
			{
				showError(getResources().getString(R.string.registration__register_accept_terms));
			}
			else if (isInternetConnectionAvailable(getString(R.string.offline_request_msg_register)))
			{
				// we are ready to send request
				register(userName, password, wantsNewsletter);
			}
		}
		// Runs for every click, after this fragment's own handling.
		super.onClick(v);
	}
	
	private void register(String userName, String password, boolean wantsNewsletter)
	{
		// The token is taken from the Facebook session active at the moment of sending.
		String accessToken = Session.getActiveSession().getAccessToken();
		
		APIManager apiManager = APIManager.getInstance();
		apiManager.registerFacebookUserAsync(getActivity(), userName, password, wantsNewsletter, mFacebookUserInfo, accessToken,
		                new AbstractActivityAPIListener<RegistrationFacebookUserResponse>(this, 1)
		{
			private static final long	serialVersionUID	= 3408279164573920153L;
			
			@Override
			protected void doOnDone(int taskId, final RegistrationFacebookUserResponse response)
			{
				super.doOnDone(taskId, response);
				// onDone calls this directly for a non-XML response, possibly off the UI thread.
				FacebookRegistrationFragment.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// response is final so that this Runnable, run later on the UI thread, can
						// read it.
						if (response.isSuccessful())
						{
							// The response has stored the new name and password in the user data.
							FacebookRegistrationFragment.this.hideSoftTouchKeyboard(null);
							FacebookRegistrationFragment.this.finish();
						}
						else
						{
							// The server's own message is preferred; a null message falls back to
							// the generic registration error string.
							String message = response.getRegistrationMessage();
							FacebookRegistrationFragment.this.showError(message != null ? message : FacebookRegistrationFragment.this.getString(R.string.facebook_user_registration_error));
						}
					}
				});
			}
		});
	}
}
