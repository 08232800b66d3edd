/*
 * Opens the article chapter "The story of Brennholm" from the chapter list and reads the HTML last
 * passed to the page's WebView through loadDataWithBaseURL. The test passes when that HTML begins
 * with the chapter's heading, which shows the stored chapter text was turned into the page.
 */
package com.garsavex.activities;

import static com.garsavex.activities.SearchTest.tapRow;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garsavex.AppHost;
import com.garsavex.android.bestofberlin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An article chapter: the guide's chapter text (Base64 of deflated HTML) shown as a page. */
@RunWith(RobolectricTestRunner.class)
public class LocationChapterTest {

    @Test
    public void articleChapterShowsItsHtml() throws Exception {
        ServerSideChapterActivity chapters = POIDetailTest.chapters();
        tapRow(chapters.getWindow().getDecorView(), "The story of Brennholm");
        LocationChapterActivity page = AppHost.next(LocationChapterActivity.class, 30000);
        String html = shadowOf((WebView) page.findViewById(R.id.location_chapter_view__content))
                .getLastLoadDataWithBaseURL().data;
        // html doubles as the failure message, so a wrong page prints what was loaded.
        assertTrue(html, html.startsWith("<html><body><h1>The story of Brennholm</h1>"));
    }
}
