/*
 * Feeds simulated GCM broadcasts into the app and follows them through to the screens they open.
 * receive sends a RECEIVE intent carrying a message and a push id, waits for the first posted
 * notification, checks its text and checks that its tap intent targets Main. It then starts Main
 * with that intent and returns the MainActivity that follows, and each push test checks which
 * screen its push id leads to. A separate test checks that starting the app registers the device
 * and its installed guides with the server.
 */
package com.garsavex.notification;

import static com.garsavex.api.ApiHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.TestGuides;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseWebViewActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.api.ApiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void startRegistersTheDeviceWithItsInstalledGuides() throws Exception {
        AppHost.services();
        TestGuides.install(2001);
        // The latest registration time so far, or 0 when the table is empty, so only a
        // registration made by this start can satisfy the wait.
        final String since = server("SELECT COALESCE(MAX(registered), 0) FROM devices");
        ApiHost.start();
        // The row must carry this device's notification key and an installed guide list beginning
        // with 2001, the guide installed above.
        ApiHost.until("the device registered with Brennholm", () -> server("SELECT params FROM devices WHERE device_key = ?"
                + " AND registered > ? AND installed_guides LIKE '2001,31,%'", DataController.getInstance()
                .getUserSharedPreferences(TestGuides.context()).getNotificationDeviceKey(), since) != null);
    }

    /** Delivers a GCM message, taps its notification and returns the MainActivity it opens. */
    private static MainActivity receive(String pushId) throws Exception {
        ApiHost.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The package name is added as the category, and the message and push id travel as extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "News " + pushId).putExtra("pn_id", pushId));
        ApiHost.until("the notification", () -> notifications().getNotification(0) != null);
        Notification notification = notifications().getNotification(0);
        assertEquals("News " + pushId, shadowOf(notification).getContentText());
        PendingIntent tap = notification.contentIntent;
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());

        // setup takes Main through its full start, so it acts on the intent as a real tap would.
        Robolectric.buildActivity(Main.class, intent).setup();
        return AppHost.next(MainActivity.class, 30000);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void webPagePushOpensTheWebView() throws Exception {
        receive("1");
        WebViewActivity web = AppHost.next(WebViewActivity.class, 30000);
        assertEquals("http://localhost/news/1", web.getIntent().getStringExtra("webview_url"));
        // Once the web view has opened, notification slot 0 is empty, so following the push
        // cleared its notification.
        assertNull(notifications().getNotification(0));
    }

    @Test
    public void packageDealPushOpensTheDealsTabAndItsPurchasePage() throws Exception {
        MainActivity main = receive("2");
        PurchaseWebViewActivity purchase = AppHost.next(PurchaseWebViewActivity.class, 30000);
        assertEquals("http://localhost/deals/21?product_id=deal.coast.bundle&title=Coast%20bundle&platform=android",
                purchase.getIntent().getStringExtra("webview_url"));
        assertEquals(MainActivity.TAB_PACKAGE_DEALS, ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // The purchase page is started for a result from MainActivity, with request code 10.
        assertEquals(10, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
