/*
 * Receives push broadcasts and shows them as a single status-bar notification. Send-error and
 * deleted message types are ignored. Other messages are shown only when the user's stored
 * preference enables notifications. The text comes from the "message" extra, and the push id is
 * parsed from "pn_id" with 0 as the fallback. Tapping the notification opens Main with that id as
 * an extra, and the result code is set to OK in every case.
 */
package com.garsavex.notification.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.StringUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
    public static String KEY_PUSH_NOTIFICATION_MESSAGE = "message";
    public static String KEY_PUSH_NOTIFICATION_ID = "pn_id";

    /**
     * Every push is posted under this id, so a new push replaces the previous one.
     * PushNotificationHandler cancels this same id.
     */
    public static int NOTIFICATION_MANAGER_NOTIFICATION_ID = 0;

    /**
     * Assigned at the start of each onReceive, before sendNotification reads it.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        mContext = context;

        Log.v("garsavex", "Received GCM message");

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only the send-error and deleted types are filtered out. Ordinary messages pass, as does
        // a null type.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) == false && GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) == false)
        {
            // check if the user has the notifications enabled
            if (DataController.getInstance().getUserSharedPreferences(mContext.getApplicationContext()).areNotificationsEnabled() == true)
            {
                // handle the notification only if the user has the notifications enabled
                sendNotification(intent.getExtras().getString(KEY_PUSH_NOTIFICATION_MESSAGE), StringUtils.parseInt(intent.getExtras().getString(KEY_PUSH_NOTIFICATION_ID), 0));
            }
        }

        setResultCode(Activity.RESULT_OK);
    }

    // Put the GCM message into a notification and post it.
    private void sendNotification(String msg, int pushNotificationId)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(msg);

        Intent notificationIntent = new Intent(mContext, Main.class);
        notificationIntent.putExtra("PUSH_NOTIFICATION_ID", pushNotificationId);

        // If Main is already on the back stack, the activities above it are cleared so it receives
        // the intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced. Tapping therefore always delivers the newest push id.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_MANAGER_NOTIFICATION_ID, builder.getNotification());
    }
}
