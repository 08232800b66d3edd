/*
 * Builds the sign-up form, wires its terms, confirm and cancel buttons to onClick, and sets title
 * and navigation bar visibility from resources. onClick checks the fields and then calls register,
 * which sends them with the current language to registerAsync. Its listener checks the status
 * inside doOnDone directly, with no switch to the UI thread, and finishes only on an OK status.
 * Unlike the Facebook form, this one also checks the email format.
 */
package com.garsavex.activities.fragments.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.network.api.RegistrationResponse;

/**
 * Screen where a new user picks a name, email address and password; closes once the server has
 * accepted the registration.
 */
public class RegistrationFragment extends AbstractFragment
{
	
	public RegistrationFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout is set before any findViewById below, which look up views of this content.
		setMainContentView(R.layout.registration_layout);
		
		Button termsButton = (Button) findViewById(R.id.Registration__TACButton);
		termsButton.setOnClickListener(this);
		
		Button confirmButton = (Button) findViewById(R.id.Registration__ConfirmRegistrationButton);
		confirmButton.setOnClickListener(this);
		
		Button cancelButton = (Button) findViewById(R.id.Registration__CancelRegistrationButton);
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
		if (v.getId() == R.id.Registration__CancelRegistrationButton)
		{
			getActivity().onBackPressed();
		}
		else if (v.getId() == R.id.Registration__TACButton)
		{
			// The terms page opens through an external URL intent; the form and its input stay as
			// they are.
			startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.terms_and_conditions_url)));
		}
		else if (v.getId() == R.id.Registration__ConfirmRegistrationButton)
		{
			// Name and email are trimmed; the passwords are not, so spaces around them count and
			// must match in the confirmation.
			String userName = ((EditText) findViewById(R.id.Registration__UserNameEditText)).getText().toString().trim();
			String email = ((EditText) findViewById(R.id.Registration__UserEmailEditText)).getText().toString().trim();
			String password = ((EditText) findViewById(R.id.Registration__PasswordEditText)).getText().toString();
			String passwordConfirm = ((EditText) findViewById(R.id.Registration__PasswordConfirmEditText)).getText().toString();
			boolean termsAccepted = ((CheckBox) findViewById(R.id.Registration__TACCheckBox)).isChecked();
			boolean wantsNewsletter = ((CheckBox) findViewById(R.id.Registration__NewsletterCheckBox)).isChecked();
			
			// The checks stop at the first failure: empty fields, mismatched passwords, email
			// format, terms, connection. A bad email with mismatched passwords therefore reports
			// only the mismatch.
			if (StringUtils.isEmptyString(userName) || StringUtils.isEmptyString(email) || StringUtils.isEmptyString(password)
			                || StringUtils.isEmptyString(passwordConfirm))
			{
				showError(getResources().getString(R.string.registration__fill_in_all_required_fields));
			}
			else if (!password.equals(passwordConfirm))
			{
				showError(getResources().getString(R.string.registration__passwords_do_not_match));
			}
			else if (!StringUtils.isEmailAddressValid(email))
			{
				showError(getResources().getString(R.string.common_email_address_invalid));
			}
			else if (!termsAccepted)
			{
				showError(getResources().getString(R.string.registration__register_accept_terms));
			}
			else if (isInternetConnectionAvailable(getString(R.string.offline_request_msg_register)))
			{
				// we are ready to send request
				register(userName, email, password, wantsNewsletter);
			}
		}
		// Runs for every click, after this fragment's own handling.
		super.onClick(v);
	}
	
	private void register(String userName, String email, String password, boolean wantsNewsletter)
	{
		APIManager apiManager = APIManager.getInstance();
		// getLanguage is sent with the request alongside the form values.
		apiManager.registerAsync(getActivity(), getLanguage(), userName, email, password, wantsNewsletter,
		                new AbstractActivityAPIListener<RegistrationResponse>(this, 1)
		{
			private static final long	serialVersionUID	= -6177702306722519404L;
			
			@Override
			protected void doOnDone(int taskId, RegistrationResponse response)
			{
				// Base handling runs first; a response that isn't OK leaves the screen open.
				super.doOnDone(taskId, response);
				if (response.isStatusOK())
				{
					// The keyboard is hidden before finish, while the fragment's views still
					// exist.
					RegistrationFragment.this.hideSoftTouchKeyboard(null);
					RegistrationFragment.this.finish();
				}
			}
		});
	}
}
