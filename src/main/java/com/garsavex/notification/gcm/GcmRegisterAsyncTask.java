/*
 * Registers the device for push messages on a background thread using the sender id from
 * resources. On success it stores the returned registration id in the user's shared preferences
 * and then starts the app's own device registration for the given language. It returns a status
 * string, which onPostExecute logs on the main thread. An IOException skips storing and server
 * registration, and no retry is made.
 */
package com.garsavex.notification.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;

import java.io.IOException;

public class GcmRegisterAsyncTask extends AsyncTask<Void, Void, String>
{
    private Context mContext;
    private Language mLanguage;

    public GcmRegisterAsyncTask(Context context, Language language)
    {
        mContext = context;
        mLanguage = language;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        // Replaced by either the success text or the error text before it is returned.
        String msg = "";

        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

            String gcmSenderId = mContext.getString(R.string.gcm_sender_id);
            // Blocking network call, which is why this runs in doInBackground.
            String registrationId = gcm.register(gcmSenderId);

            msg = "Device registered, registration id=" + registrationId;

            Log.v("garsavex", "DDEBUG gcm got reg_id: " + registrationId);

            // store registration ID on shared preferences
            UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(mContext);
            usp.setNotificationDeviceKey(registrationId);

            // Runs only after the new key has been stored, and is skipped entirely if register()
            // threw.
            APIManager.getInstance().reqisterDeviceAsync(mContext, mLanguage);
        }
        catch (IOException ex)
        {
            msg = "Error :" + ex.getMessage();
            // If there is an error, don't just keep trying to register.
            // Require the user to click a button again, or perform
            // exponential back-off.
        }

        return msg;
    }

    @Override
    protected void onPostExecute(String msg)
    {
        Log.v("garsavex", "DDEBUG gcm message: " + msg);
    }
}
