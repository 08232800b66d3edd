/*
 * Opens the about page from the main screen's menu and the help page from the options tab, then
 * checks the HTML each web view screen loaded. page reads the data last passed to
 * loadDataWithBaseURL on the screen's web view, through its Robolectric shadow.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.allGuides;
import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.string;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.garsavex.AppHost;
import com.garsavex.android.bestofberlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web view screen with the app's own pages: about (from the menu) and help (from the options). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private static String page(WebViewActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aboutAndHelpShowTheirRawPages() throws Exception {
        MainActivity main = (MainActivity) allGuides().getContext();
        assertTrue(shadowOf(main).clickMenuItem(R.id.Menu_AboutItem));
        String about = page(AppHost.next(WebViewActivity.class, 30000));
        assertTrue(about.contains("<h1>Best of Berlin</h1>"));
        // The version placeholder must have been replaced before loading, so the version text
        // appears and the [[VERSION]] marker does not.
        assertTrue(about.contains("Version 1.0 ("));
        assertFalse(about.contains("[[VERSION]]"));

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_OPTIONS);
        View[] help = new View[1];
        // Waits for the FAQ text to appear in the options tab, then climbs to its first ancestor
        // that carries a tag, which is the view that gets clicked.
        await(() -> (help[0] = find(main.getWindow().getDecorView(), string(R.string.common_faq))) != null);
        while (help[0].getTag() == null) {
            help[0] = (View) help[0].getParent();
        }
        help[0].performClick();
        assertTrue(page(AppHost.next(WebViewActivity.class, 30000)).contains("<h1>Help</h1>"));
    }
}
