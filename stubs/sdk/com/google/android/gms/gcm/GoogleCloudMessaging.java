// Stand-in for Google Cloud Messaging: register hands back a registration id made from the sender
// id and the device's ANDROID_ID (a SHA-256 hash), without network; getMessageType reads the
// "message_type" extra of the intent it is given ("gcm", an ordinary message, when there is none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE    = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED    = "deleted_messages";

    private final Context mContext;

    private GoogleCloudMessaging(Context context)
    {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException
    {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                            (String.join(",", senderIds) + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (byte b : hash)
            {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    public String getMessageType(Intent intent)
    {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
