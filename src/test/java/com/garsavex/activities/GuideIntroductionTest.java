/*
 * Opens a guide the way the cover flow does, then checks its introduction text and that a sort
 * button leads on to the guide's chapter list. introduction() builds the cover flow for the
 * guide's location and trip ids, clicks the selected cover and returns the introduction screen it
 * starts. Two guides are installed and the second is opened first. This shows that each
 * introduction comes from its own guide, not from the first one installed.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening a guide from the cover flow: its introduction, then its chapters. */
@RunWith(RobolectricTestRunner.class)
public class GuideIntroductionTest {

    /** Taps the guide's cover in the cover flow and returns the introduction it opens. */
    private static GuideIntroductionActivity introduction(Guide guide) throws InterruptedException {
        CoverFlowActivity coverFlow = Robolectric.buildActivity(CoverFlowActivity.class, ActivityHelper.createCoverflowIntent(
                TestGuides.context(), guide.getLocationId(), guide.getTripId())).setup().get();
        AdapterView<?> covers = (AdapterView<?>) coverFlow.findViewById(R.id.MainCoverFlowActivity__gallery);
        // Clicks the cover that the gallery has selected, passing its own view and position.
        covers.performItemClick(covers.getSelectedView(), covers.getSelectedItemPosition(), 0);
        return AppHost.next(GuideIntroductionActivity.class, 30000);
    }

    @Test
    public void coverOpensTheIntroductionWhoseSortButtonsOpenTheChapters() throws Exception {
        freshProcess();
        Guide brennholm = TestGuides.install(2001);
        Guide miravent = TestGuides.install(2002); // each installed guide keeps its own introduction
        AppHost.services();
        // The description's opening words identify which guide's introduction is shown.
        assertTrue(text(introduction(miravent), R.id.GuideIntroduction_guideDescription).startsWith("Miravent climbs"));

        GuideIntroductionActivity intro = introduction(brennholm);
        assertTrue(text(intro, R.id.GuideIntroduction_guideDescription).startsWith("Brennholm grew rich on herring"));
        intro.findViewById(R.id.GuideIntroduction_SortByLikesButton).performClick();
        ServerSideChapterActivity chapters = AppHost.next(ServerSideChapterActivity.class, 30000);
        // The chapter list's title bar names the guide.
        assertEquals("Brennholm", text(chapters, R.id.TabBarLeft_title));
    }
}
