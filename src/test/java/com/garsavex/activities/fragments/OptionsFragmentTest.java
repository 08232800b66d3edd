/*
 * Clicks rows of the options screen through ApiHost.option and checks what each one does. The
 * network switch toggles the app offline and back online. The notifications switch makes the
 * device register again on the server with the matching flag. The about and FAQ rows open web view
 * screens for the right raw pages. Each test begins with ApiHost.start, which resets the app to
 * online with nobody logged in.
 */
package com.garsavex.activities.fragments;

import static com.garsavex.api.ApiHost.option;
import static com.garsavex.api.ApiHost.server;
import static com.garsavex.api.ApiHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsFragmentTest {

    /** The text of the first switch of the Options screen (network). */
    private static String toggle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.OptionsScreenItemView_ToggleButton)).getText().toString();
    }

    @Test
    public void networkSwitchGoesOfflineAndBackOnline() throws Exception {
        MainActivity main = ApiHost.start();
        NetworkManager network = NetworkManager.getInstance(main);
        option(main, R.string.options_item_network);
        // One click takes the app offline. This shows in the manager's status, in the switch
        // label, and as OFFLINE under NETWORK_STATUS in the preferences named after
        // NetworkManager.
        assertEquals(Status.OFFLINE, network.getStatus(main));
        assertEquals(string(R.string.tabbar_name_offline), toggle(main));
        assertEquals("OFFLINE", main.getSharedPreferences(NetworkManager.class.getName(), 0).getString("NETWORK_STATUS", null));

        // A second click on the same row restores online status and the online label.
        option(main, R.string.options_item_network);
        assertEquals(Status.ONLINE, network.getStatus(main));
        assertEquals(string(R.string.tabbar_name_online), toggle(main));
    }

    @Test
    public void notificationsSwitchRegistersTheDeviceAgain() throws Exception {
        // The latest registration time before the app starts, or 0 when the devices table is
        // empty. Registrations made by this test must be newer.
        final String started = server("SELECT COALESCE(MAX(registered), 0) FROM devices");
        final MainActivity main = ApiHost.start();
        final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences(main);
        // Waits for the registration the app makes at start, matched by this device's key, so the
        // loop does not mistake it for one caused by the switch.
        ApiHost.until("the start's registration", () -> server("SELECT params FROM devices WHERE device_key = ?"
                + " AND registered > ?", prefs.getNotificationDeviceKey(), started) != null);
        // The assertion in the first round expects notifications disabled, so the app starts with
        // them enabled. The first click disables them and the second enables them again.
        for (final boolean enabled : new boolean[] {false, true}) {
            // since is read anew each round, so each wait needs a registration newer than the
            // previous one.
            final String since = server("SELECT COALESCE(MAX(registered), 0) FROM devices");
            option(main, R.string.options_item_notifications);
            assertEquals(enabled, prefs.areNotificationsEnabled());
            // The registration params carry push_notification_disabled=[1] after disabling and [0]
            // after enabling.
            ApiHost.until("the device registered again", () -> server("SELECT params FROM devices WHERE device_key = ?"
                    + " AND registered > ? AND params LIKE ?", prefs.getNotificationDeviceKey(), since,
                    "%push_notification_disabled=[" + (enabled ? 0 : 1) + "]%") != null);
        }
    }

    @Test
    public void aboutAndHelpOpenTheirPages() throws Exception {
        MainActivity main = ApiHost.start();
        option(main, R.string.about_dialog_title);
        WebViewActivity about = AppHost.next(WebViewActivity.class, 30000);
        // Each page is identified by the raw resource id in the webview_resource_html extra, which
        // reads as 0 when the extra is missing.
        assertEquals(R.raw.aboutus, about.getIntent().getIntExtra("webview_resource_html", 0));
        option(main, R.string.common_faq);
        WebViewActivity help = AppHost.next(WebViewActivity.class, 30000);
        assertEquals(R.raw.help, help.getIntent().getIntExtra("webview_resource_html", 0));
    }
}
