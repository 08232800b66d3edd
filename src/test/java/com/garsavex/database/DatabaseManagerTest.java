/*
 * Runs DatabaseManager over guides put in place by TestGuides. The first connect creates the
 * guides database file, and getGuides lists installed guides with their purchase state.
 * deleteGuide removes a guide by product id, and addGuide and addGuideNodeIndexDb must reject a
 * file lacking the expected columns without touching installed data. The count helper reads
 * one-number aggregates straight from the GUIDES database.
 */
package com.garsavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

/** DatabaseManager's own jobs: connect, list guides, purchase mappings, refund, import checks. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Returns the first column of the first row, so it suits only queries such as COUNT(*) that
     * always give one row. On an empty result moveToFirst fails and getInt throws.
     */
    private static int count(DatabaseManager dbm, String sql) {
        Cursor c = dbm.getDatabase(DatabaseManager.DatabaseType.GUIDES).rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firstConnectCopiesTheInitialDatabase() throws Exception {
        File file = new File(StorageHelper.configuredAbsoluteFilePath(TestGuides.context(),
                TestGuides.context().getString(R.string.db_guides_filename)));
        // The file has to be absent here, or the test could not show that connect is what creates
        // it.
        assertTrue(!file.exists());

        DatabaseManager dbm = TestGuides.connect();

        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), dbm.getDatabase(DatabaseManager.DatabaseType.GUIDES).getPath());
        // The freshly copied database starts with no street rows and no guides for the test
        // language.
        assertEquals(0, count(dbm, "SELECT COUNT(*) FROM OsmData"));
        assertEquals(0, dbm.getGuides(TestGuides.language()).size());
    }

    @Test
    public void installedGuidesAreListedMostAddedFirst() throws Exception {
        TestGuides.install(2002);
        // Guide 2002 is installed before 2001, and the later one, 2001 (Brennholm), is expected at
        // index 0.
        TestGuides.install(2001);

        List<Guide> guides = TestGuides.connect().getGuides(TestGuides.language());

        assertEquals(2, guides.size());
        assertEquals("Brennholm", guides.get(0).getName());
        // The purchase state comes with each listed guide: BASIC_FREE for Brennholm, PREVIEW for
        // Miravent.
        assertEquals(GuidePurchaseState.PurchaseState.BASIC_FREE, guides.get(0).getPurchaseState());
        assertEquals("Miravent", guides.get(1).getName());
        assertEquals(GuidePurchaseState.PurchaseState.PREVIEW, guides.get(1).getPurchaseState());
    }

    @Test
    public void purchaseMappingGivesTheGuideItsProductAndRefundDropsIt() throws Exception {
        TestGuides.install(2001);
        Guide miravent = TestGuides.install(2002);
        DatabaseManager dbm = TestGuides.connect();

        assertEquals("guide.miravent.premium", miravent.getInAppProductId());

        // AbstractGuideBillingFragment.onGuideDeleteRequested for a refunded product
        dbm.deleteGuide(TestGuides.language(), "guide.miravent.premium");

        List<Guide> guides = dbm.getGuides(TestGuides.language());
        assertEquals(1, guides.size());
        // Only 2001 survives, so the product id mapped to guide 2002 alone.
        assertEquals(2001, guides.get(0).getLocationId());
    }

    @Test
    public void filesFailingTheImportChecksLeaveTheInstalledGuideAndStreetIndex() throws Exception {
        Guide guide = TestGuides.install(2001);
        DatabaseManager dbm = TestGuides.connect();
        File bad = new File(TestGuides.context().getCacheDir(), "bad.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(bad, null);
        // Both tables carry only their id column, so any import that reads further columns of
        // Location or OsmData fails on this file.
        db.execSQL("CREATE TABLE Location (locationId INTEGER)");
        db.execSQL("CREATE TABLE OsmData (osmDataId INTEGER)");
        db.close();
        // The file's byte length is passed as the size of the stream handed to each import.
        byte[] bytes = Files.readAllBytes(bad.toPath());
        int locations = guide.getLocations().size();
        // The counts are taken before the imports so they can be compared afterwards.
        int streets = count(dbm, "SELECT COUNT(*) FROM OsmData WHERE locationId = 2001");

        // (the check's SQLiteException is masked by endTransaction without a transaction)
        try {
            dbm.addGuide(guide, new FileInputStream(bad), bytes.length, null, null);
            fail("guide import check passed");
        } catch (SQLiteException | IllegalStateException expected) {
        }
        try {
            dbm.addGuideNodeIndexDb(guide, new FileInputStream(bad), bytes.length, null);
            fail("street index import check passed");
        } catch (SQLiteException | IllegalStateException expected) {
        }

        // The location count, a known place's name and guide 2001's street rows are all unchanged
        // after both rejected imports.
        assertEquals(locations, dbm.getGuide(guide).getLocations().size());
        assertEquals("Town Hall", dbm.findLocation(2001101).getTexts(TestGuides.language()).getName());
        assertEquals(streets, count(dbm, "SELECT COUNT(*) FROM OsmData WHERE locationId = 2001"));
    }
}
