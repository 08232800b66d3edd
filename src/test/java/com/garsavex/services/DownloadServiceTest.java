/*
 * Drives the download service through TestGuides, which binds a DownloadServiceConnection and
 * collects the message codes the service reports in a Progress object. The tests then check the
 * guide database, the purchase state stamps and the files on storage. Each test installs guide
 * 2001 first, and most then run one or two job modes on it: an update, map download and deletion,
 * photo download and deletion, deletion of the whole guide, or a cancelled download_all. Guides
 * handed to a later job are reloaded from the database, so the job sees the state the earlier job
 * stored.
 */
package com.garsavex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Message;

import com.garsavex.DataController;
import com.garsavex.TestGuides;
import com.garsavex.database.DatabaseManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.map.MapTileProviderDefault;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The download service's jobs, sent through DownloadServiceConnection as the guide screens do. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Runs a query on the guides database and returns the first column of its first row. It is
     * meant for COUNT queries, which always return one row, so moveToFirst never meets an empty
     * cursor here.
     */
    private static int count(String sql, Object... args) throws Exception {
        // rawQuery only takes string binds, so each argument is turned into text, e.g. the int
        // 2001 becomes "2001".
        String[] binds = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            binds[i] = String.valueOf(args[i]);
        }
        Cursor c = DatabaseManager.connectedInstance(TestGuides.context(), null)
                .getDatabase(DatabaseManager.DatabaseType.GUIDES).rawQuery(sql, binds);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static GuidePurchaseState state(Guide guide) throws Exception {
        // Reads the guide afresh from the database, so the stamps reflect what the last job wrote
        // rather than the test's own copy.
        return DatabaseManager.connectedInstance(TestGuides.context(), null).getGuide(guide).getPurchaseInfo().first();
    }

    private static Guide reload(Guide guide) throws Exception {
        return DatabaseManager.connectedInstance(TestGuides.context(), null).getGuide(guide);
    }

    @Test
    public void downloadImportsGuideAndStreetIndexAndStampsPurchaseState() throws Exception {
        TestGuides.connect();
        // street search and guide list filter transliterate what is typed; loaded on first use
        // (DataController outlives this test, so its first use is repeated here): nothing yet
        DataController.getInstance().initStringTransliterator(TestGuides.context());
        // Before any guide is installed, the transliterator only lowercases and keeps the ß.
        assertEquals("hafenstraße", DataController.getInstance().getStringTransliterator(TestGuides.context())
                .transliterate("Hafenstraße"));

        Guide guide = TestGuides.install(2001);

        assertEquals("Brennholm", guide.getName());
        boolean listed = false;
        for (Location location : guide.getLocations()) {
            listed |= location.getLocationId() == 2001101;
        }
        assertTrue(listed);
        Location townHall = DatabaseManager.connectedInstance(TestGuides.context(), null).findLocation(2001101);
        assertEquals("Town Hall", townHall.getTexts(TestGuides.language()).getName());
        assertTrue(townHall.getFacts(TestGuides.language()).size() > 0);
        assertTrue(townHall.getChapter(TestGuides.language(), 1).getChapterText().length() > 0);
        assertTrue(count("SELECT COUNT(*) FROM OsmData WHERE locationId = ?", 2001) > 0);
        // After the install, the ß comes out as ss, so the guide download changed what the
        // transliterator uses.
        assertEquals("hafenstrasse", DataController.getInstance().getStringTransliterator(TestGuides.context())
                .transliterate("Hafenstraße"));

        GuidePurchaseState state = state(guide);
        assertEquals(GuidePurchaseState.PurchaseState.BASIC_FREE, state.getState());
        assertNotNull(state.getTimestampGuide());
        assertNotNull(state.getTimestampNodeIndex());
        // No map was downloaded, so only the guide and street index stamps are set.
        assertNull(state.getTimestampMap());
    }

    @Test
    public void updateWithUnchangedStreetIndexKeepsIt() throws Exception {
        Guide guide = TestGuides.install(2001);
        int streets = count("SELECT COUNT(*) FROM OsmData WHERE locationId = ?", 2001);
        int locations = guide.getLocations().size();

        TestGuides.Progress progress = TestGuides.run(guide, Mode.update, 25, 7, 8, 9);

        // progress.codes holds the codes the service sent, and the assertion message shows them
        // all if 30 is missing.
        assertTrue(progress.codes.toString(), progress.codes.contains(30));
        assertFalse("street index imported again", progress.codes.contains(28));
        // Street rows and the location count must match the values taken before the update.
        assertEquals(streets, count("SELECT COUNT(*) FROM OsmData WHERE locationId = ?", 2001));
        assertEquals(locations, reload(guide).getLocations().size());
    }

    @Test
    public void offlineMapIsExtractedWhereTheMapReadsTilesAndDeleted() throws Exception {
        Guide guide = TestGuides.install(2001);
        File mapDir = StorageHelper.getMapPath(TestGuides.context(), 2001);

        assertTrue(TestGuides.run(guide, Mode.download_map, 12, 13, 24).codes.contains(12));

        // the file MapTileFileProvider's loader opens for tile 12/2182/1308 of MapFragment's source
        // "tiles" (osmdroid 3.0.10 names it <source>/z/x/y.png; its classes need slf4j, not on
        // the class path here)
        String tile = MapTileProviderDefault.DEFAULT_TILE_SOURCE_NAME + "/12/2182/1308.png";
        assertTrue(tile, new File(mapDir, tile).isFile());
        assertNotNull(state(guide).getTimestampMap());

        // reload hands the job a guide whose map stamp is set, as the previous job stored it.
        assertTrue(TestGuides.run(reload(guide), Mode.delete_map, 22, 23).codes.contains(22));
        assertFalse(mapDir.exists());
        assertNull(state(guide).getTimestampMap());
        // Deleting the map clears only the map stamp, and the guide stamp survives.
        assertNotNull(state(guide).getTimestampGuide());
    }

    @Test
    public void photosAreFetchedForLocationsWithImagesAndDeleted() throws Exception {
        Guide guide = TestGuides.install(2001);
        File preview = StorageHelper.preparePhotoPath(TestGuides.context(), 2001103,
                ImageFormat.getDefaultImagePreviewFormat(TestGuides.context()));
        File cover = StorageHelper.preparePhotoPath(TestGuides.context(), 2001103,
                PhotoManager.getInstance().getCoverFlowFormat(TestGuides.context()));

        assertTrue(TestGuides.run(guide, Mode.download_photo, 16, 17, 24).codes.contains(16));
        // Polls every 50 ms for up to 30 s until both photo files have content, since they need
        // not be complete when run returns.
        long deadline = System.currentTimeMillis() + 30000;
        while (!(preview.length() > 0 && cover.length() > 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(preview.length() > 0 && cover.length() > 0);
        assertNotNull(state(guide).getTimestampPhotos());

        assertTrue(TestGuides.run(reload(guide), Mode.delete_photos, 22, 23).codes.contains(22));
        // Both files are gone after the delete, and the photos stamp is cleared.
        assertFalse(preview.exists() || cover.exists());
        assertNull(state(guide).getTimestampPhotos());
    }

    @Test
    public void deleteGuideRemovesItsContentMapAndStreetIndexButKeepsSharedLocations() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        TestGuides.install(2002);
        TestGuides.run(brennholm, Mode.download_map, 12, 13, 24);
        File mapDir = StorageHelper.getMapPath(TestGuides.context(), 2001);
        assertTrue(mapDir.exists());

        TestGuides.Progress progress = new TestGuides.Progress();
        // Bound directly rather than through run, so the test can wait for code 22 more than once.
        TestGuides.bind(progress).addGuide(reload(brennholm), Mode.delete_guide);
        progress.awaitTimes(3, 22, 23); // map, street index, guide
        // The assertion message lists all codes if 23 was sent.
        assertFalse(progress.codes.toString(), progress.codes.contains(23));

        DatabaseManager dbm = DatabaseManager.connectedInstance(TestGuides.context(), null);
        // Only guide 2002 remains, while Brennholm's own location, its text rows, its street rows
        // and its map directory are gone.
        assertEquals(1, dbm.getGuides(TestGuides.language()).size());
        assertEquals(2002, dbm.getGuides(TestGuides.language()).get(0).getLocationId());
        assertNull(dbm.findLocation(2001101));
        assertEquals(0, count("SELECT COUNT(*) FROM LocationLanguage WHERE locationId = ?", 2001101));
        assertEquals(0, count("SELECT COUNT(*) FROM OsmData WHERE locationId = ?", 2001));
        assertFalse(mapDir.exists());
        // "My favourite places" is mapped by both guides
        assertNotNull(dbm.findLocation(1000000103));
        assertEquals(1, count("SELECT COUNT(*) FROM LocationLanguage WHERE locationId = ?", 1000000103));
        assertNotNull(dbm.findLocation(2002101));
    }

    @Test
    public void cancelAfterTheGuideStopsDownloadAllBeforeTheMap() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        // A one-slot array lets the handler below reach the connection, which is only created
        // after the handler exists.
        final DownloadServiceConnection[] connection = new DownloadServiceConnection[1];
        TestGuides.Progress progress = new TestGuides.Progress() {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == 6) {
                    connection[0].cancelRequest(); // while the service is still on this request
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        connection[0] = TestGuides.bind(progress);
        connection[0].addGuide(reload(brennholm), Mode.download_all);

        // The wait must yield 24, code 15 must never arrive, and no map stamp may be written,
        // which shows the cancel stopped the job before the map.
        assertEquals(24, progress.await(24, 25, 12, 13));
        assertFalse(progress.codes.contains(15));
        assertNull(state(brennholm).getTimestampMap());
    }
}
