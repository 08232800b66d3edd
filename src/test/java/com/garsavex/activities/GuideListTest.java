/*
 * Checks the My guides tab of the main screen in a fresh process, in two states. With one
 * installed guide, its row opens the cover flow titled with the guide's name. With none, the tab
 * shows its empty message. Both tests switch tabs by tag.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.string;
import static com.garsavex.activities.SearchTest.tapRow;
import static com.garsavex.activities.SearchTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The My guides tab (plain list). */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {

    @Test
    public void myGuidesListsTheInstalledGuideAndOpensIt() throws Exception {
        freshProcess();
        TestGuides.install(2001);
        AppHost.services();
        AppHost.launch();
        MainActivity main = AppHost.next(MainActivity.class, 30000);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_MY_GUIDES);
        // The whole decor view is searched, since the tab's list sits inside the main screen's tab
        // content.
        tapRow(main.getWindow().getDecorView(), "Brennholm");
        CoverFlowActivity coverFlow = AppHost.next(CoverFlowActivity.class, 30000);
        assertEquals("Brennholm", text(coverFlow, R.id.coverFlowActivity__cityTitleTextView));
    }

    @Test
    public void myGuidesWithoutAGuideSaysSo() throws Exception {
        freshProcess();
        AppHost.services();
        AppHost.launch();
        MainActivity main = AppHost.next(MainActivity.class, 30000);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_MY_GUIDES);
        // The message is awaited because the tab fills after it is shown.
        AppHost.await(() -> find(main.getWindow().getDecorView(), string(R.string.layout_my_guides_empty)) != null);
    }
}
