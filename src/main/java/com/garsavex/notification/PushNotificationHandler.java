/*
 * Turns a tapped push notification into an in-app action. The caller builds a handler with an
 * activity, a language and the push id, then calls handle(). That call sends an asynchronous
 * details request, and only a non-null response with an OK status reaches handleResponse.
 * handleResponse picks the action by the response's type id and then removes the push from the
 * status bar. The start, cancel and error callbacks do nothing, so a failed request neither acts
 * nor clears the notification.
 */
package com.garsavex.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garsavex.activities.MainActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetPushNotificationDetailsRequest;
import com.garsavex.network.api.GetPushNotificationDetailsResponse;
import com.garsavex.notification.gcm.GcmBroadcastReceiver;

/**
 * Holds the activity from construction onward and uses it for launching screens, reading resources
 * and getting system services.
 */
public class PushNotificationHandler
{
    //region Context
    private Activity mActivity;
    private Language mLanguage;
    /**
     * Sent in the details request so the server can return the message, URL and type for this
     * particular push.
     */
    private int mPushNotificationId;
    //endregion Context

    // region Data

    private final static int PUSH_NOTIFICATION_TYPE_OPEN_URL_IN_BROWSER = 1;
    /**
     * These values are compared with response.getTypeId(); any other id reaches the default
     * branch.
     */
    private final static int PUSH_NOTIFICATION_TYPE_OPEN_PACKAGE_DEALS_IN_BROWSER = 2;

    // endregion Data

    /**
     * Constructor
     */
    public PushNotificationHandler(Activity context, Language language, int pushNotificationId)
    {
        mActivity = context;
        mLanguage = language;
        mPushNotificationId = pushNotificationId;
    }

    /**
     * Runs from the network callback with a response already checked as OK. Each branch, including
     * unknown types, falls through to dismissNotificationMessage().
     */
    private void handleResponse(final GetPushNotificationDetailsResponse response)
    {
        switch (response.getTypeId())
        {
            case PUSH_NOTIFICATION_TYPE_OPEN_URL_IN_BROWSER:
                String url = response.getUrl();

                // A null or empty URL opens nothing, but the notification is still dismissed
                // below.
                if ((url != null) && (url.length() > 0))
                {
                    Intent intent = ActivityHelper.createWebViewUrlIntent(mActivity, response.getUrl(), null);
                    mActivity.startActivity(intent);
                }

                break;

            case PUSH_NOTIFICATION_TYPE_OPEN_PACKAGE_DEALS_IN_BROWSER:
                // Package-deal pushes take effect only when the handler was built with a
                // MainActivity whose enable_package_deals resource is true. Otherwise they are
                // dropped without a log entry.
                if (mActivity instanceof MainActivity)
                {
                    if (mActivity.getResources().getBoolean(R.bool.enable_package_deals) == true)
                    {
                        // Posted to the UI thread so the tab switch and activity launch run there
                        // whatever thread delivers onFinish. As a result they may run after the
                        // dismissal below.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                String inAppId = StringUtils.getUrlParameterByName(response.getUrl(), "product_id");

                                // Without a product_id value there is no deal to purchase, so
                                // nothing opens and only a verbose log line is written.
                                if (StringUtils.isEmptyString(inAppId) == false)
                                {
                                    // open the purchase window
                                    ((MainActivity) mActivity).showTab("PackageDeals");

                                    PackageDeal deal = new PackageDeal();
                                    deal.setInAppId(inAppId);

                                    // The URL already carries a product_id parameter, so "&"
                                    // extends an existing query: "deal?product_id=7" becomes
                                    // "deal?product_id=7&platform=android".
                                    Intent showDetails = ActivityHelper.createPurchaseWebViewUrlIntent(mActivity, response.getUrl() + "&platform=android", null, deal);
                                    // The result returns to MainActivity with request code 10.
                                    mActivity.startActivityForResult(showDetails, 10);
                                }
                                else
                                {
                                    Log.v("garsavex", "No in-app ID was provided with the Url!");
                                }

                            }
                        });
                    }
                }

                break;

            default:
                Log.w("garsavex", "Unknown push notification type: " + response.getTypeId());
                break;
        }

        // dismiss the notification message if it is still shown
        dismissNotificationMessage();
    }

    /**
     * GcmBroadcastReceiver posts every push under one shared id, so cancelling that id removes
     * whichever push is currently shown.
     */
    private void dismissNotificationMessage()
    {
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(GcmBroadcastReceiver.NOTIFICATION_MANAGER_NOTIFICATION_ID);
    }

    public void handle()
    {
        // Obtained with the activity as context.
        final NetworkManager networkManager = NetworkManager.getInstance(mActivity);

        GetPushNotificationDetailsRequest request = new GetPushNotificationDetailsRequest(mActivity, mLanguage, mPushNotificationId);

        networkManager.executeAsync(request, new ConnectionListener<GetPushNotificationDetailsResponse>()
        {
            @Override
            public void onStart(Request<GetPushNotificationDetailsResponse> request)
            {
            }

            @Override
            public void onCancel(Request<GetPushNotificationDetailsResponse> request)
            {
            }

            @Override
            public void onError(Request<GetPushNotificationDetailsResponse> request, Exception exception)
            {
            }

            @Override
            public void onFinish(Request<GetPushNotificationDetailsResponse> request, GetPushNotificationDetailsResponse response)
            {
                if (response != null)
                {
                    // A null response or a non-OK status is ignored, and the notification stays
                    // visible.
                    if (response.isStatusOK() == true)
                    {
                        Log.v("garsavex", "DDEBUG response: " + response.getMessage());
                        Log.v("garsavex", "DDEBUG response: " + response.getUrl());
                        Log.v("garsavex", "DDEBUG response: " + response.getTypeId());

                        handleResponse(response);
                    }
                }
            }
        });
    }
}
