/*
 * Marks a product id as bought through PurchaseDatabase and checks that it reads back as bought
 * while another id does not. It then looks at the raw BoughtItem table and removes the item again.
 */
package com.garsavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garsavex.TestGuides;
import com.garsavex.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bought-items store, as AbstractGuideBillingFragment and GuideGridAdapter use it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

    @Test
    public void boughtItemsAreStoredDigestedUntilRemoved() throws Exception {
        DatabaseManager dbm = TestGuides.connect();
        PurchaseDatabase bought = PurchaseDatabase.getInstance(TestGuides.context());

        bought.addPurchasedItem("guide.miravent.premium");

        assertTrue(bought.isItemPurchased("guide.miravent.premium"));
        assertFalse(bought.isItemPurchased("deal.coast.bundle"));
        Cursor c = dbm.getDatabase(DatabaseManager.DatabaseType.GUIDES).rawQuery("SELECT key FROM BoughtItem", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The single stored key is 32 upper-case hex characters, a 128-bit digest. The product id,
        // which contains dots, is therefore not what the table holds.
        assertTrue(c.getString(0).matches("[0-9A-F]{32}"));
        c.close();

        bought.removeItem("guide.miravent.premium");
        // Reads through a newly requested getInstance rather than the object that did the removal.
        assertFalse(PurchaseDatabase.getInstance(TestGuides.context()).isItemPurchased("guide.miravent.premium"));
    }
}
