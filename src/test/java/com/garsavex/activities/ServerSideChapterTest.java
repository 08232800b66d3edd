/*
 * Checks the chapter screen of installed guide 2001: its chapter list and basic-free upgrade text,
 * then the places of one chapter, sorted alphabetically and filtered by category through the
 * filter panel. titles reads the list's chapter items, and tapCell clicks a grid cell found by its
 * text. The test wraps each list check in await because the list contents change asynchronously
 * after every tap.
 */
package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;
import static com.garsavex.activities.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chapter screen of an installed (basic-free) guide: chapters, places, sort and filter. */
@RunWith(RobolectricTestRunner.class)
public class ServerSideChapterTest {

    /**
     * Reads adapter items only up to the footers, which ListView places after the items and which
     * are not ServerSideChapter objects, so casting them would fail.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((ServerSideChapter) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * Waits for a view inside the grid showing text, climbs to the grid's direct child that holds
     * it, and clicks that cell through the grid so the grid's item click handling runs.
     */
    static void tapCell(View root, int gridId, String text) throws InterruptedException {
        GridView grid = (GridView) root.findViewById(gridId);
        // A one-element array lets the lambda store the found view, since a lambda cannot assign a
        // local variable.
        View[] hit = new View[1];
        await(() -> (hit[0] = find(grid, text)) != null);
        View cell = hit[0];
        // performItemClick is given the grid's own child rather than the nested text view that
        // find returns.
        while (cell.getParent() != grid) {
            cell = (View) cell.getParent();
        }
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
    }

    @Test
    public void chaptersLeadToPlacesWhichSortAndFilter() throws Exception {
        freshProcess();
        AppHost.services();
        ServerSideChapterActivity screen = Robolectric.buildActivity(ServerSideChapterActivity.class,
                ActivityHelper.createServerSideChapterIntent(TestGuides.context(), TestGuides.install(2001),
                        SortItem.SortOptions.Votes)).setup().get();
        View root = screen.getWindow().getDecorView();
        ListView list = (ListView) screen.findViewById(R.id.AbstractListActivity__ListView);
        // The chapter order for guide 2001 sorted by votes, with the list footers left out.
        assertEquals(Arrays.asList("My favourite places", "Sights", "Eat & Drink", "The story of Brennholm", "Pictures"),
                titles(list));
        // The upgrade text is looked up within the list view rather than the whole screen.
        assertEquals(string(R.string.billing_upgrade_text_basic_free),
                ((TextView) list.findViewById(R.id.ServerSideChapterActivity_UpgradeText)).getText().toString());

        tapRow(root, "Eat & Drink");
        // Tapping a chapter replaces the list contents with its places, Fischhalle first in the
        // default order.
        await(() -> titles(list).equals(Arrays.asList("Fischhalle", "Café Möwe")));

        screen.findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer).performClick();
        // Opening the filter panel and picking the alphabet sort puts the two places in
        // alphabetical order.
        tapCell(root, R.id.SSCFilter__SortGridView, string(R.string.common_alphabet));
        await(() -> titles(list).equals(Arrays.asList("Café Möwe", "Fischhalle")));

        // Picking the category filter shows a list of categories, and the Restaurant row is tapped
        // inside the root view of wherever that text is shown.
        tapCell(root, R.id.SSCFilter__FilterGridView, string(R.string.ssc_category));
        tapRow(shown("Restaurant").getRootView(), "Restaurant");
        // Only the restaurant place remains once the filter applies.
        await(() -> titles(list).equals(Arrays.asList("Fischhalle")));
    }
}
