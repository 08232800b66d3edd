/*
 * Drives DayPlannerManager for two guides sharing one database. Days (PoiLists) get per-guide
 * sequence numbers that stay 0..n-1 after reordering and removal. The POIs inside a day keep
 * gapless sequences as well. The days and items helpers turn those sequences into strings so an
 * order can be asserted in one line.
 */
package com.garsavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garsavex.TestGuides;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DayPlannerManagerTest {

    /**
     * Connects before building the manager; the guide carries only its location id and language.
     */
    private static DayPlannerManager planner(int guideId) throws Exception {
        TestGuides.connect();
        Guide guide = new Guide();
        guide.setLocationId(guideId);
        guide.setLanguage(TestGuides.language());
        return new DayPlannerManager(TestGuides.context(), guide);
    }

    private static String days(DayPlannerManager planner) {
        List<String> names = new ArrayList<String>();
        for (PoiList day : planner.getPoiLists()) {
            // Renders each day as sequence:name, in the order getPoiLists returns them.
            names.add(day.getSequence() + ":" + day.getPoiListName());
        }
        return names.toString();
    }

    private static String items(DayPlannerManager planner, PoiList day, int... locationIds) {
        String[] order = new String[locationIds.length];
        for (int id : locationIds) {
            // Puts each id at the array index of its sequence. A duplicate sequence leaves a null
            // slot, and a sequence past the end throws, so any gap or clash shows up in the
            // result.
            order[planner.getPoiListItem(id, day.getPoiListId()).getSequence()] = "" + id;
        }
        return java.util.Arrays.toString(order);
    }

    @Test
    public void daysAreNumberedPerGuideAndStayGaplessWhenMovedOrRemoved() throws Exception {
        DayPlannerManager brennholm = planner(2001);
        DayPlannerManager miravent = planner(2002);
        brennholm.addPoiList("Mon");
        miravent.addPoiList("Sat");
        brennholm.addPoiList("Tue");
        PoiList wed = brennholm.addPoiList("Wed");
        assertEquals("[0:Mon, 1:Tue, 2:Wed]", days(brennholm));
        // Miravent's Sat starts at 0 even though it was added between Brennholm's days.
        assertEquals("[0:Sat]", days(miravent));

        // Moving Mon from index 0 to 2 shifts Tue and Wed down to 0 and 1.
        brennholm.reOrderPoiList(0, 2);
        assertEquals("[0:Tue, 1:Wed, 2:Mon]", days(brennholm));
        brennholm.reOrderPoiList(2, 0);
        assertEquals("[0:Mon, 1:Tue, 2:Wed]", days(brennholm));
        assertEquals("[0:Sat]", days(miravent));

        brennholm.removePoiList(brennholm.getPoiLists().get(1));
        assertEquals("[0:Mon, 1:Wed]", days(brennholm));
        assertEquals("[0:Sat]", days(miravent));
        // Wed is renumbered from 2 to 1 but keeps its list id.
        assertEquals(wed.getPoiListId(), brennholm.getPoiLists().get(1).getPoiListId());
    }

    @Test
    public void poisOfADayStayGaplessWhenMovedOrRemoved() throws Exception {
        DayPlannerManager planner = planner(2001);
        PoiList day = planner.addPoiList("Mon");
        PoiList other = planner.addPoiList("Tue");
        for (int id = 101; id <= 104; id++) {
            // Each first toggle adds the id at the next sequence: 101 at 0 through 104 at 3.
            planner.togglePoi(day.getPoiListId(), id);
        }
        planner.addPoiToList(other.getPoiListId(), 102);
        assertEquals("[101, 102, 103, 104]", items(planner, day, 101, 102, 103, 104));

        // A second toggle of 102 removes it, and 103 and 104 close the gap to 1 and 2.
        planner.togglePoi(day.getPoiListId(), 102);
        assertFalse(planner.isPoiInList(day.getPoiListId(), 102));
        assertEquals("[101, 103, 104]", items(planner, day, 101, 103, 104));

        // Moving index 2 (104) to 0 turns [101, 103, 104] into [104, 101, 103]. Moving index 0 to
        // 1 then puts 104 back behind 101.
        planner.reOrderPoiListItem(day.getPoiListId(), 2, 0);
        assertEquals("[104, 101, 103]", items(planner, day, 101, 103, 104));
        planner.reOrderPoiListItem(day.getPoiListId(), 0, 1);
        assertEquals("[101, 104, 103]", items(planner, day, 101, 103, 104));
        // The copy of 102 on the other day keeps sequence 0 through all of these changes.
        assertEquals(0, planner.getPoiListItem(102, other.getPoiListId()).getSequence());
    }
}
