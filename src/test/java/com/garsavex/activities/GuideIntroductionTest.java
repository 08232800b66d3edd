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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening a guide from the cover flow: its introduction, then its chapters. */
@RunWith(RobolectricTestRunner.class)
public class GuideIntroductionTest {

    @Test
    public void coverOpensTheIntroductionWhoseSortButtonsOpenTheChapters() throws Exception {
        freshProcess();
        TestGuides.install(2001);
        AppHost.services();
        CoverFlowActivity coverFlow = Robolectric.buildActivity(CoverFlowActivity.class,
                ActivityHelper.createCoverflowIntent(TestGuides.context(), 2001, 0)).setup().get();
        AdapterView<?> covers = (AdapterView<?>) coverFlow.findViewById(R.id.MainCoverFlowActivity__gallery);
        covers.performItemClick(covers.getChildAt(0), 0, 0);

        GuideIntroductionActivity intro = AppHost.next(GuideIntroductionActivity.class, 30000);
        assertTrue(text(intro, R.id.GuideIntroduction_guideDescription).startsWith("Brennholm grew rich on herring"));
        intro.findViewById(R.id.GuideIntroduction_SortByLikesButton).performClick();
        ServerSideChapterActivity chapters = AppHost.next(ServerSideChapterActivity.class, 30000);
        assertEquals("Brennholm", text(chapters, R.id.TabBarLeft_title));
    }
}
