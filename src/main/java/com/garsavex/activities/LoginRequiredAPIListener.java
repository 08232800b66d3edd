/*
 * Guards API calls that need a signed-in user. Before a call starts, it checks for stored user
 * data and asks the user to log in. When a call fails with an expired response, it asks again.
 * Accepting the prompt opens LoginActivity for a result and passes along the RedoRunnable, and all
 * dialog work is posted to the UI thread through the IActivity host.
 */
package com.garsavex.activities;

import android.content.DialogInterface;
import android.content.Intent;

import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APITaskListener;
import com.garsavex.api.RedoRunnable;
import com.garsavex.network.api.XMLResponse;

/**
 * A special api listener class that checks if user is logged in and displays a dialog to login
 * if an action requires that
 */
public class LoginRequiredAPIListener<T extends XMLResponse> extends AbstractActivityAPIListener<T>
{
    private static final long serialVersionUID = -4372959457830960698L;

    /**
     * Makes the pre-start prompt appear once per listener; later checks without user data return
     * false silently, and nothing here resets it.
     */
    private boolean triggeredLoginScreen = false;

    public LoginRequiredAPIListener(IActivity activity)
    {
        super(activity);
    }

    public LoginRequiredAPIListener(IActivity activity, int dialogId)
    {
        super(activity, dialogId);
    }

    @Override
    public void onError(APITaskListener.ErrorCause cause, int id, final T networkResponse, Exception e,
                        final RedoRunnable redoRunnable)
    {
        // Only an expired network response with no exception leads to the login prompt; every
        // other error goes to the superclass handling.
        if (e == null && cause == APITaskListener.ErrorCause.NETWORK && networkResponse != null
            && networkResponse.isExpired())
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Integer.MIN_VALUE means no progress dialog id was given, so there is nothing
                    // to dismiss.
                    if (mDialogId != Integer.MIN_VALUE)
                    {
                        mActivity.safeDismissDialog(mDialogId);
                    }
                    String msg = networkResponse.getMessage();
                    askForLogin(msg, redoRunnable);
                }
            });
        } else
        {
            super.onError(cause, id, networkResponse, e, redoRunnable);
        }
    }

    private void askForLogin(String msg, final RedoRunnable redoRunnable)
    {
        String s;
        // A null message, as passed from isReadyForStart, falls back to the generic login-required
        // text.
        if (msg == null)
        {
            msg = mActivity.getString(R.string.common_login_required);
        }

        s = msg;
        mActivity.showQuestion(s, mActivity.getString(R.string.common_login),
            mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Either button closes the dialog, but only the positive one starts login.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        Intent intent = new Intent(mActivity.getActivity(), LoginActivity.class);
                        intent.putExtra("KEY_USAGE_TYPE",
                            LoginFragment.UsageType.LoginForApiCall);
                        // The login screen receives the call to redo under ResultCallable and is
                        // started with the login request code.
                        intent.putExtra("ResultCallable", redoRunnable);
                        mActivity.startActivityForResult(intent, Garsavex.REQUEST_CODE_LOGIN_RUNNABLE);
                    }
                    dialog.dismiss();
                }
            });
    }

    @Override
    public boolean isReadyForStart(final RedoRunnable redoRunnable)
    {
        DataController dc = DataController.getInstance();
        // Without user data the call is held back by returning false; the flag is set right away,
        // before the posted prompt actually appears.
        if (!dc.hasUserData())
        {
            // show login dialog only the first time, later just cancel
            if (!triggeredLoginScreen)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        askForLogin(null, redoRunnable);
                    }
                });
                triggeredLoginScreen = true;
            }

            return false;
        }

        return true;
    }
}
