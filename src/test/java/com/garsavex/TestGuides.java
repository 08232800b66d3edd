package com.garsavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.SearchGuideRequest;
import com.garsavex.network.api.SearchGuideResponse;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared fixture: installs a sample guide from the stand-in server through the app's own path
 * (database connected as Main's startup thread does, guide found by the guide search, download
 * service bound as AbstractGuideBillingFragment binds it).
 */
public final class TestGuides {

    private TestGuides() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static Language language() {
        return ActivityHelper.getLanguage(context().getResources());
    }

    /**
     * Connects the database and hands it to the DataController, as Main's startup thread does.
     * DatabaseManager is a process-wide singleton: a connection still open on an earlier test's
     * files is closed first, so this test gets its own database.
     */
    public static DatabaseManager connect() throws Exception {
        DatabaseManager dbm = DatabaseManager.connectedInstance(context(), null);
        SQLiteDatabase db = dbm.getDatabase(DatabaseManager.DatabaseType.GUIDES);
        if (!db.getPath().equals(StorageHelper.configuredAbsoluteFilePath(context(),
                context().getString(R.string.db_guides_filename)))) {
            db.close();
            dbm = DatabaseManager.connectedInstance(context(), null);
        }
        DataController.getInstance(language()).init(dbm, language());
        dbm.getGuides(language()); // the startup thread then loads the guide list
        return dbm;
    }

    /** The guide as the guide search lists it. */
    public static TransientGuide find(int guideId) {
        SearchGuideResponse response = NetworkManager.getInstance(context())
                .execute(new SearchGuideRequest(context(), language(), null));
        for (TransientGuide guide : response.getGuides()) {
            if (guide.getLocationId() == guideId) {
                return guide;
            }
        }
        throw new AssertionError("guide " + guideId + " not found by the guide search");
    }

    /** Progress messages (what) a download request sent to its progress receiver. */
    public static class Progress extends Handler {
        public final List<Integer> codes = new CopyOnWriteArrayList<Integer>();

        public Progress() {
            super(startedLooper());
        }

        private static Looper startedLooper() {
            HandlerThread thread = new HandlerThread("test-progress");
            thread.start();
            return thread.getLooper();
        }

        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
        }

        /** Runs the main looper until one of the codes arrives (bounded); returns it. */
        public int await(Integer... ends) throws InterruptedException {
            return awaitTimes(1, ends);
        }

        /** Runs the main looper until codes of that set arrived that many times (bounded). */
        public int awaitTimes(int times, Integer... ends) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                int seen = 0;
                for (Integer code : codes) {
                    if (java.util.Arrays.asList(ends).contains(code) && ++seen == times) {
                        return code;
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no " + times + " x " + java.util.Arrays.toString(ends) + " in " + codes);
        }
    }

    /** Binds the download service the way the app does and returns the connection. */
    public static DownloadServiceConnection bind(Handler progress) {
        AppHost.services();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadServiceConnection connection = new DownloadServiceConnection(progress);
        new ServiceBindHelper<DownloadService, DownloadService.LocalBinder>(DownloadService.class, activity, connection)
                .doBindService();
        return connection;
    }

    /** Sends one request through the download service and waits until it is done (25) or failed. */
    public static Progress run(Guide guide, Mode mode, Integer... ends) throws InterruptedException {
        Progress progress = new Progress();
        bind(progress).addGuide(guide, mode);
        progress.await(ends);
        return progress;
    }

    /** Installs the guide and returns it as the database holds it. */
    public static Guide install(int guideId) throws Exception {
        DatabaseManager dbm = connect();
        TransientGuide guide = find(guideId);
        // as AbstractGuideBillingFragment's downloadBasicGuide / downloadPreviewGuide set it
        guide.setPurchaseState(guide.getInAppProductId() == null || guide.getInAppProductId().isEmpty()
                ? GuidePurchaseState.PurchaseState.BASIC_FREE : GuidePurchaseState.PurchaseState.PREVIEW);
        Progress progress = run(guide, Mode.download, 25, 7, 8, 9);
        if (!progress.codes.contains(25)) {
            throw new AssertionError("guide " + guideId + " not installed: " + progress.codes);
        }
        return dbm.getGuide(guideId, guide.getTripId(), language());
    }
}
