/*
 * Passes two guides, looked up with TestGuides.find, through FilterHelper.filterCollection and
 * compares the surviving location ids. It covers a keyword in different case, part of a name, a
 * query with no match and an empty query.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import com.garsavex.TestGuides;
import com.garsavex.models.TransientGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The text filter over the guide search's results (AbstractListAdapter.filter). */
@RunWith(RobolectricTestRunner.class)
public class GuideSearchFilterTest {

    private static List<Integer> ids(Collection<TransientGuide> guides) {
        List<Integer> ids = new ArrayList<Integer>();
        for (TransientGuide guide : guides) {
            ids.add(guide.getLocationId());
        }
        return ids;
    }

    @Test
    public void filterMatchesNameOrKeywordsIgnoringCase() throws Exception {
        List<TransientGuide> all = new ArrayList<TransientGuide>();
        all.add(TestGuides.find(2001));
        all.add(TestGuides.find(2002));

        // "LightHouse" keeps 2001 even though its name, Brennholm, does not contain it, and the
        // mixed case still matches.
        assertEquals(java.util.Arrays.asList(2001), ids(FilterHelper.filterCollection(all, "LightHouse")));
        assertEquals(java.util.Arrays.asList(2002), ids(FilterHelper.filterCollection(all, "mira")));
        assertEquals(0, FilterHelper.filterCollection(all, "nowhere").size());
        // An empty query returns a list equal to the input, in the same order.
        assertEquals(all, FilterHelper.filterCollection(all, ""));
    }
}
