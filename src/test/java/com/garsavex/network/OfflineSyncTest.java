/*
 * Checks that a like made while the app is switched offline is not sent at once but kept in the
 * network manager's serialization store. It then checks that switching back online prompts a sync
 * which sends the like. The server's like count for one place is read before the tap, after the
 * offline tap and after the sync, so the test proves both that nothing reached the server early
 * and that exactly one like arrived.
 */
package com.garsavex.network;

import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.server;
import static com.garsavex.api.ApiHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.garsavex.activities.POIDetailActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;
import com.garsavex.api.PlaceApiTest;
import com.garsavex.network.NetworkManagerInterface.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    /**
     * Returns the count as the text the server query yields, so the comparisons below compare
     * strings.
     */
    private static String likes() {
        return server("SELECT COUNT(*) FROM likes WHERE location_id = 2001101");
    }

    @Test
    public void likeMadeOfflineIsQueuedAndSentWhenBackOnline() throws Exception {
        POIDetailActivity poi = PlaceApiTest.openPlace();
        NetworkManager network = NetworkManager.getInstance(poi);
        String before = likes();

        ApiHost.click(poi, R.id.NavigationBar__OfflineButtonContainer);
        assertEquals(Status.OFFLINE, network.getStatus(poi));
        // Only an up event at 0,0 is dispatched, with no down event before it.
        poi.findViewById(R.id.POIDetailActivity__i_like_btn)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the work the tap posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ok(string(R.string.favorites_poi_added));
        assertEquals(before, likes());
        assertTrue(network.getSerializationStore().hasSerializedData(16));

        ApiHost.click(poi, R.id.NavigationBar__OfflineButtonContainer);
        ok(string(R.string.offline_promt_sync_now));
        ApiHost.until("the like sent", () -> !before.equals(likes()) && network.getStatus(poi) == Status.ONLINE);
        // The count text is parsed and incremented, e.g. "4" becomes "5", then compared as text
        // again.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), likes());
        assertTrue(!network.getSerializationStore().hasSerializedData(Integer.MAX_VALUE));
    }
}
