/*
 * Looks up one chapter of guide 2001 and runs SSCSearch over it, with the ServerSideChapterFilter
 * result set as data. It checks the returned titles with no sort, sorted by votes, under a
 * hardfact filter and under a subcategory filter.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import com.garsavex.TestGuides;
import com.garsavex.database.DatabaseManager;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.HardfactValue;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFilter;
import com.garsavex.models.SortItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sorting and filtering the places of a chapter, as ServerSideChapterFragment's filter bar runs it. */
@RunWith(RobolectricTestRunner.class)
public class SSCSearchTest {

    /**
     * Each call builds a fresh SSCSearch over the whole ServerSideChapterFilter result set and
     * reduces doSearch's places to their titles, in the order returned. A null filter list is
     * accepted, as the first two calls show.
     */
    private static List<String> search(ServerSideChapter chapter, List<SortItem> sort,
            List<SSCFilterItemContainer> filters) throws Exception {
        List<? extends ServerSideChapter> data = DatabaseManager.connectedInstance(TestGuides.context(), null)
                .getResultSet(ServerSideChapterFilter.class);
        List<String> titles = new ArrayList<String>();
        for (ServerSideChapter place : new SSCSearch(TestGuides.context(), chapter, TestGuides.language(), data, sort,
                filters).doSearch()) {
            titles.add(place.getTitle());
        }
        return titles;
    }

    @Test
    public void placesOfAChapterAreSortedAndFilteredByFactAndCategory() throws Exception {
        TestGuides.install(2001);
        ServerSideChapter eatAndDrink = DatabaseManager.connectedInstance(TestGuides.context(), null)
                .findServerSideChapter(0, 2001, 1000020014, 2001, TestGuides.language());
        List<SortItem> none = Collections.emptyList();
        List<SortItem> byVotes = new ArrayList<SortItem>();
        byVotes.add(new SortItem<SortItem.SortOptions>(SortItem.SortOptions.Votes, SortItem.FilterType.SortBy));

        // With no sort order Café Möwe precedes Fischhalle, and sorting by votes reverses the two.
        assertEquals(java.util.Arrays.asList("Café Möwe", "Fischhalle"), search(eatAndDrink, none, null));
        assertEquals(java.util.Arrays.asList("Fischhalle", "Café Möwe"), search(eatAndDrink, byVotes, null));

        // The Hardfact container and its value both carry hardfact id 21. With the text "Daily
        // 8:00-18:00" only Café Möwe remains.
        SSCFilterItemContainer openDaily = new SSCFilterItemContainer(SSCFilterItemContainer.SSCFilterItemType.Hardfact);
        openDaily.setId(21);
        HardfactValue hours = new HardfactValue();
        hours.setId(21);
        hours.setValue("Daily 8:00-18:00");
        openDaily.addValue(hours);
        assertEquals(java.util.Arrays.asList("Café Möwe"), search(eatAndDrink, none, Collections.singletonList(openDaily)));

        SSCFilterItemContainer category = new SSCFilterItemContainer(SSCFilterItemContainer.SSCFilterItemType.Category);
        // The category value is taken from the chapter's own distinct subcategories, chosen by the
        // name Restaurant. If none had that name the container would stay empty.
        for (DistinctChildCategory sub : eatAndDrink.getDistinctChildCategories()) {
            if ("Restaurant".equals(sub.getName())) {
                category.addValue(sub);
            }
        }
        assertEquals(java.util.Arrays.asList("Fischhalle"), search(eatAndDrink, none, Collections.singletonList(category)));
    }
}
