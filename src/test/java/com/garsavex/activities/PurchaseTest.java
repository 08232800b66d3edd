/*
 * Tests buying the in-app guide 2002 from the All guides list. Each test taps its row and picks
 * buy or coupon in the dialog. A purchase is unpaid unless IabHelper.setPaidForTest marks the SKU
 * paid. Success is judged by the cover flow opening and the database holding the guide as PREMIUM.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.allGuides;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.installed;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;
import static com.garsavex.activities.SearchTest.tap;
import static com.garsavex.activities.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.garsavex.AppHost;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.googleplayv3.IabHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying the in-app guide Miravent from the All guides list: unpaid, paid, and with the coupon. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The product id whose paid flag the paid test switches on and back off.
     */
    private static final String SKU = "guide.miravent.premium";

    private static void assertFullGuideInstalled() throws Exception {
        // The cover flow opening follows the install, with 60000 as the limit passed to
        // AppHost.next; only afterwards is the database read.
        AppHost.next(CoverFlowActivity.class, 60000);
        Guide guide = installed(2002);
        assertEquals(PurchaseState.PREMIUM, guide.getPurchaseState());
    }

    @Test
    public void unpaidPurchaseShowsTheErrorAndInstallsNothing() throws Exception {
        tapRow(allGuides(), "Miravent");
        tap(string(R.string.layout_buy_premium));
        shown(string(R.string.billing_failed));
        // A failed purchase must leave no database row for guide 2002.
        assertNull(installed(2002));
    }

    @Test
    public void paidPurchaseInstallsTheFullGuide() throws Exception {
        // The flag is set through a static call, so the finally block clears it even when an
        // assertion fails, and later tests in this JVM see the purchase unpaid.
        IabHelper.setPaidForTest(SKU, true);
        try {
            tapRow(allGuides(), "Miravent");
            tap(string(R.string.layout_buy_premium));
            assertFullGuideInstalled();
        } finally {
            IabHelper.setPaidForTest(SKU, false);
        }
    }

    @Test
    public void couponRedeemsAndInstallsTheFullGuide() throws Exception {
        tapRow(allGuides(), "Miravent");
        tap(string(R.string.layout_redeem_coupon));
        // The root view of the dialog's title text is the dialog's window, which holds the code
        // field and the OK button.
        View dialog = shown(string(R.string.billing_coupon_dialog)).getRootView();
        ((EditText) dialog.findViewById(R.id.DialogCoupon__Code)).setText("MIRAVENT-FREE");
        find(dialog, string(R.string.dialog_ok)).performClick();
        assertFullGuideInstalled();
    }
}
