/*
 * Screen where a user asks for a password reset by email. Both buttons are routed to this
 * fragment's onClick, and the title bar is set from resources. A valid address is sent through
 * APIManager. When the server reports success, the keyboard is hidden and the fragment closes
 * itself. Cancel performs the activity's back action.
 */
package com.garsavex.activities.fragments.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.network.api.ForgotPasswordResponse;

public class ForgotPasswordFragment extends AbstractFragment
{
	
	public ForgotPasswordFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		setMainContentView(R.layout.forgot_password_layout);
		
		Button cancelButton = (Button) findViewById(R.id.ForgotPassword__Cancel);
		cancelButton.setOnClickListener(this);
		
		Button sendButton = (Button) findViewById(R.id.ForgotPassword__SendButton);
		sendButton.setOnClickListener(this);
		
		TitleBarDecoration titleBarDecoration = getNavigationbarItem();
		titleBarDecoration.setLowerText(getResources().getString(R.string.forgot_password_title));
		decorateTitleBar(titleBarDecoration);
		
		// The resource flags say whether each bar is visible, so they are negated to give the hide
		// argument: a false flag hides the bar.
		hideNavigationBar(!getResources().getBoolean(R.bool.registration_navigationbar_visible));
		hideTitleBar(!getResources().getBoolean(R.bool.registration_titlebar_visible));
		return mContentView;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ForgotPassword__Cancel)
		{
			getActivity().onBackPressed();
		}
		else if (v.getId() == R.id.ForgotPassword__SendButton)
		{
			EditText editEmailView = (EditText) findViewById(R.id.ForgotPassword__EmailEdit);
			
			// The raw text is checked here, and the trimmed text is checked again in
			// sendForgotPassword. A request goes out only when both checks pass.
			if (!StringUtils.isEmailAddressValid(editEmailView.getText().toString()))
			{
				showError(getResources().getString(R.string.common_email_address_invalid));
			}
			else
			{
				// we are ready to send request
				sendForgotPassword(editEmailView.getText().toString().trim());
			}
		}
		// The base class gets every click after this fragment has handled it, including Cancel and
		// Send.
		super.onClick(v);
	}
	
	private void sendForgotPassword(String email)
	{
		if (StringUtils.isEmailAddressValid(email))
		{
			APIManager apiManager = APIManager.getInstance();
			apiManager.forgotPasswordAsync(getActivity(), getLanguage(), email, new AbstractActivityAPIListener<ForgotPasswordResponse>(this, 1)
			{
				private static final long	serialVersionUID	= 2127435618537488333L;
				
				@Override
				protected void doOnDone(int taskId, ForgotPasswordResponse response)
				{
					super.doOnDone(taskId, response);
					// On a reply that is not OK, nothing beyond the base handling happens, so the
					// screen stays open for another try.
					if (response.isStatusOK())
					{
						// The keyboard is hidden using the email field's window token before the
						// fragment finishes. If the field can no longer be found, that step is
						// skipped.
						InputMethodManager imm = (InputMethodManager) ForgotPasswordFragment.this.getActivity().getSystemService(
						                Context.INPUT_METHOD_SERVICE);
						EditText editEmailView = (EditText) ForgotPasswordFragment.this.findViewById(R.id.ForgotPassword__EmailEdit);
						if (editEmailView != null)
							imm.hideSoftInputFromWindow(editEmailView.getWindowToken(), 0);

						ForgotPasswordFragment.this.finish();
					}
				}
			});
		}
		
		
	}
}
