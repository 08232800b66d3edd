/*
 * Tests the package deals tab of MainActivity. It waits for the deal's price and taps a deal,
 * which starts a purchase page for a result. The test then builds that page and invokes its
 * JavaScript bridge the way the page's script would. Confirming finishes the page with result code
 * 2; handed back to the main screen, that result shows the billing failure dialog.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.allGuides;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.showing;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;
import static com.garsavex.activities.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TabHost;

import com.garsavex.AppHost;
import com.garsavex.android.bestofberlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/** The package deals tab, its purchase web view and the page's confirm button. */
@RunWith(RobolectricTestRunner.class)
public class PackageDealsTest {

    /** Calls a method of a JS bridge object as the page's script would: only methods marked for JS are reachable. */
    static void callFromPage(WebView webView, String object, String method) throws Exception {
        // The bridge is the object the page registered under that name with
        // addJavascriptInterface.
        Object bridge = shadowOf(webView).getJavascriptInterface(object);
        // getMethod finds only public methods, here ones taking no arguments.
        Method m = bridge.getClass().getMethod(method);
        // Mirrors the WebView rule that script can reach only methods annotated
        // @JavascriptInterface.
        assertTrue(object + "." + method + " is not reachable from the page", m.isAnnotationPresent(JavascriptInterface.class));
        // A public method on a non-public bridge class still needs setAccessible before
        // Method.invoke.
        m.setAccessible(true);
        m.invoke(bridge);
    }

    @Test
    public void dealOpensThePurchasePageWhoseConfirmStartsMarketBilling() throws Exception {
        // allGuides() starts the app, and its list's context is the main screen.
        MainActivity main = (MainActivity) allGuides().getContext();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_PACKAGE_DEALS);
        // the deal's store price (the billing stand-in's), and no wait left open
        AppHost.await(() -> find(main.getWindow().getDecorView(), "1.99 €") != null);
        assertFalse(showing(string(R.string.dialog_wait_text)));
        // Tapping the deal must come after the price shows and no wait dialog remains.
        tapRow(main.getWindow().getDecorView(), "Coast bundle");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The purchase page is started for a result with request code 10.
        assertEquals(10, request.requestCode);
        PurchaseWebViewActivity page = Robolectric.buildActivity(PurchaseWebViewActivity.class, request.intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        // Checked by prefix because further query parameters may follow platform=android.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost/deals/21?platform=android"));

        callFromPage(webView, "confirmButton", "confirmPurchase");
        assertTrue(page.isFinishing());
        assertEquals(2, shadowOf(page).getResultCode());
        // Returning result 2 to the main screen must show the billing failure text.
        shadowOf(main).receiveResult(request.intent, 2, shadowOf(page).getResultIntent());
        shown(string(R.string.billing_failed));
    }
}
