/*
 * Checks manual sync: a request made while the network manager is offline is kept in its
 * serialization store, and a sync started offline leaves it there. A sync started after going back
 * online sends the request and empties the store. The service is created with Robolectric and its
 * binder registered for the intent, so the binding helper gets the service's own local binder. The
 * connection's startSync and isSyncing are then driven the way the offline controller uses them.
 */
package com.garsavex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.garsavex.TestGuides;
import com.garsavex.api.ApiHost;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface.Status;
import com.garsavex.network.api.MobileChapterIconsRequest;
import com.garsavex.network.offline.SerializationStore;
import com.garsavex.services.sync.SyncServiceConnection;
import com.garsavex.services.sync.SynchronizationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Manual sync: requests stored while offline are sent once back online (OfflineModeController). */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationServiceTest {

    @Test
    public void syncSendsRequestsStoredOfflineAndEndsOnline() throws Exception {
        TestGuides.connect();
        NetworkManager network = NetworkManager.getInstance(TestGuides.context());
        SerializationStore store = network.getSerializationStore();
        // toggleStatus steps the status, so it is repeated until the manager reports OFFLINE.
        while (network.getStatus(TestGuides.context()) != Status.OFFLINE) {
            network.toggleStatus(TestGuides.context());
        }
        // bound as OfflineModeController.bindSyncService does
        Intent intent = new Intent(TestGuides.context(), SynchronizationService.class);
        Service service = Robolectric.buildService(SynchronizationService.class).create().get();
        // Registers the service's binder for this intent, so a bind for it connects to the service
        // built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyncServiceConnection connection = new SyncServiceConnection();
        new ServiceBindHelper<SynchronizationService, SynchronizationService.LocalBinder>(SynchronizationService.class,
                activity, connection).doBindService();
        try {
            network.execute(new MobileChapterIconsRequest(TestGuides.context(), TestGuides.language(), 2001));
            // Executing while offline stores the request instead of sending it.
            assertTrue(store.hasSerializedData(SerializationStore.FLAG_RETRIEVE_ALL));
            // a sync that finds the device offline keeps the request for the next one
            connection.startSync(store);
            ApiHost.until("the offline sync to end", () -> !connection.isSyncing());
            assertTrue("request lost offline", store.hasSerializedData(SerializationStore.FLAG_RETRIEVE_ALL));
        } finally {
            // Going back online sits in finally, so a failed assertion does not leave the shared
            // manager offline.
            network.toggleStatus(TestGuides.context());
        }
        assertEquals(Status.ONLINE, network.getStatus(TestGuides.context()));
        connection.startSync(store);

        long deadline = System.currentTimeMillis() + 30000;
        do {
            // Work posted to the main looper runs here only when the looper is idled, so each pass
            // idles it before sleeping 50 ms. The loop stops once syncing has ended and the store
            // is empty, or after 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while ((connection.isSyncing() || store.hasSerializedData(SerializationStore.FLAG_RETRIEVE_ALL))
                && System.currentTimeMillis() < deadline);
        assertFalse("request still stored", store.hasSerializedData(SerializationStore.FLAG_RETRIEVE_ALL));
        assertFalse(connection.isSyncing());
        // The sync must not have left the manager offline.
        assertEquals(Status.ONLINE, network.getStatus(TestGuides.context()));
    }
}
