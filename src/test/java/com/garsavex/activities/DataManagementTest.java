/*
 * Robolectric test of the data management screen for a premium guide that has its map. Tapping
 * update on the guide row should open the cover flow and finish the screen. A reopened screen then
 * starts a map download, cancels it from its progress dialog, and counts the service's cancel log
 * lines. Finally it deletes the map, expecting the not-loaded label and no map time, and then
 * deletes the guide, expecting MainActivity on the My guides tab and no database copy. The helpers
 * build the screen, send touch-up events, read a row's date, confirm dialogs and drive the main
 * looper.
 */
package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.installed;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState.PurchaseState;
import com.garsavex.models.TransientGuide;
import com.garsavex.services.download.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Data management of a full guide: update it, delete its map, delete it. */
@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {

    /**
     * Callers pass a fresh database copy from installed, so each screen shows the stored state at
     * that moment.
     */
    private static DataManagementActivity screen(Guide guide) {
        return Robolectric.buildActivity(DataManagementActivity.class,
                ActivityHelper.createDataManagementIntent(TestGuides.context(), guide, guide.getName())).setup().get();
    }

    /** Lifts a finger from a button of a row (the screen acts on touch-up). */
    private static void touch(Activity screen, int row, int button) {
        // Only an ACTION_UP event is sent, with zero times and coordinates, because the screen
        // reacts on touch-up.
        screen.findViewById(row).findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String date(Activity screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.DataManagement__Download_UpdateDate)).getText().toString();
    }

    /** Confirms the question of the dialog showing that text. */
    private static void confirm(String question) throws InterruptedException {
        // OK is searched within the root view of the dialog showing the question, so an OK button
        // in another dialog is never pressed.
        find(shown(question).getRootView(), string(R.string.dialog_ok)).performClick();
    }

    /** Runs the main looper task by task until a download's progress dialog shows; returns its Cancel button. */
    private static View cancelButton() throws InterruptedException {
        // Loops for up to 60 s. Each pass first looks for Cancel, then runs one queued main-looper
        // task, or sleeps 5 ms when the looper is idle so background work can post more.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            View cancel = SearchTest.inDialog(string(R.string.CANCEL));
            if (cancel != null) {
                return cancel;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        throw new AssertionError("no progress dialog");
    }

    @Test
    public void guideIsUpdatedThenItsMapAndItDeleted() throws Exception {
        freshProcess();
        TestGuides.connect();
        TransientGuide bought = TestGuides.find(2001);
        bought.setPurchaseState(PurchaseState.PREMIUM);
        // PREMIUM is set before the download so the full guide is installed.
        TestGuides.run(bought, Mode.download, 25, 7, 8, 9);
        TestGuides.run(installed(2001), Mode.download_map, 12, 13);
        AppHost.services();

        DataManagementActivity screen = screen(installed(2001));
        touch(screen, R.id.DataManagement__Guide_Container, R.id.DataManagement__Download_Button);
        // Waits up to 60 s for the update tap to open the cover flow.
        AppHost.next(CoverFlowActivity.class, 60000);
        await(screen::isFinishing);

        DataManagementActivity again = screen(installed(2001));
        // the map is loaded again and its download cancelled from the progress dialog: the service
        // handles the cancel once
        touch(again, R.id.DataManagement__Map_Container, R.id.DataManagement__Download_Button);
        cancelButton().performClick();
        await(() -> !SearchTest.showing(string(R.string.CANCEL)));
        // The extra 500 ms lets a late second cancel message reach the log before counting.
        Thread.sleep(500);
        int cancels = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("garsavex")) {
            // A log line counts only if it starts with "Message: " and contains "mode=cancel".
            // Exactly one such line means the service handled the cancel once.
            cancels += item.msg.startsWith("Message: ") && item.msg.contains("mode=cancel") ? 1 : 0;
        }
        assertEquals(1, cancels);

        String notLoaded = string(R.string.data_mgmt_download_not_loaded);
        touch(again, R.id.DataManagement__Map_Container, R.id.DataManagement__Download_Delete);
        confirm(again.getString(R.string.data_mgmt_confirm_delete_map, "Brennholm"));
        await(() -> notLoaded.equals(date(again, R.id.DataManagement__Map_Container)));
        // Deleting the map clears the map time of the guide's first purchase info.
        assertNull(installed(2001).getPurchaseInfo().first().getTimestampMap());

        touch(again, R.id.DataManagement__Guide_Container, R.id.DataManagement__Download_Delete);
        confirm(again.getString(R.string.data_mgmt_confirm_delete_all, "Brennholm"));
        MainActivity main = AppHost.next(MainActivity.class, 60000);
        assertEquals(MainActivity.TAB_MY_GUIDES, main.getIntent().getStringExtra(MainActivity.KEY_SELECTED_TAB_INDEX));
        // installed returns null once no stored guide has location id 2001.
        assertNull(installed(2001));
    }
}
