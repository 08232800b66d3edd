/*
 * Robolectric test that installs two guides more than a second apart, opens the cover flow of the
 * newer one, cancels the update notice it shows, and checks that the newer guide's download time
 * still changes while the older guide's stays. updated reads a guide's time from the first
 * purchase info of its database copy and turns any failure into an AssertionError, so it can run
 * inside a wait condition.
 */
package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.installed;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The cover flow of the installed guides. */
@RunWith(RobolectricTestRunner.class)
public class CoverFlowTest {

    @Test
    public void updateOfferedOnFirstStartUpdatesTheNewestGuideAlsoWhenCancelled() throws Exception {
        freshProcess();
        TestGuides.install(2001);
        Thread.sleep(1100); // download times are kept in whole seconds: Miravent is the newest guide
        TestGuides.install(2002);
        // Both times are taken before the app services start, so any later change comes from the
        // update.
        Date brennholm = updated(2001), miravent = updated(2002);
        Thread.sleep(1100); // and its update gets a later time
        AppHost.services();
        Robolectric.buildActivity(CoverFlowActivity.class, ActivityHelper.createCoverflowIntent(TestGuides.context(), 2002, installed(2002).getTripId())).setup();
        shown(string(R.string.update_guide_progress_detail));
        // Cancelling, rather than confirming, every showing dialog checks that the update still
        // runs when the user backs out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // Back on the update notice
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
        // Returns once the newer guide's stored time differs from the one taken before the update.
        await(() -> !miravent.equals(updated(2002)));
        assertEquals(brennholm, updated(2001));
    }

    private static Date updated(int guideId) {
        try {
            return installed(guideId).getPurchaseInfo().first().getTimestampGuide();
        } catch (Exception e) {
            // Wrapping the checked exception lets callers, such as the lambda passed to await, use
            // this without a throws clause.
            throw new AssertionError(e);
        }
    }
}
