/*
 * Robolectric tests for the place (POI) page of the installed guide 2001, reached through its
 * chapter screen, reusing SearchTest's view helpers. chapters() resets the process-wide controller
 * and builds the chapter screen. poi() taps list rows in path order and waits for the detail page.
 * touch() sends a touch-up to the tagged item under a text and returns the intent the application
 * started. The tests check the page's texts and the intents for phone, address, chapter page,
 * photos and web link, a vertical fling through the place gallery, and a deep link that only
 * resolves once a guide is open.
 */
package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.tapRow;
import static com.garsavex.activities.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.SortItem;
import com.garsavex.view.ScrollableGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The POI page: texts, facts (link, address, phone), chapter page and media gallery. */
@RunWith(RobolectricTestRunner.class)
public class POIDetailTest {

    /** The chapter screen of the installed guide Brennholm. */
    static ServerSideChapterActivity chapters() throws Exception {
        // The reset must come before the activity is built, so the chapter screen reads this
        // test's database rather than a controller left by an earlier test in the same JVM.
        freshProcess();
        AppHost.services();
        // The intent targets guide 2001 as TestGuides installs it, sorted by votes; setup() runs
        // the lifecycle through resume so its rows exist to be tapped.
        return Robolectric.buildActivity(ServerSideChapterActivity.class, ActivityHelper.createServerSideChapterIntent(
                TestGuides.context(), TestGuides.install(2001), SortItem.SortOptions.Votes)).setup().get();
    }

    /** Opens the place from the chapter screen. */
    static POIDetailActivity poi(ServerSideChapterActivity chapters, String... path) throws Exception {
        // Rows are tapped outermost first, so a path such as Sights, Old Town, Town Hall descends
        // one level per tap; tapRow waits for each row, which covers levels that load after the
        // previous tap.
        for (String row : path) {
            tapRow(chapters.getWindow().getDecorView(), row);
        }
        // Returns the detail page started by the last tap, with 30000 as the wait limit handed to
        // AppHost.next.
        return AppHost.next(POIDetailActivity.class, 30000);
    }

    /** Lifts a finger from the item showing that text (the page acts on touch-up); returns what it started. */
    static Intent touch(POIDetailActivity page, String text) {
        View item = find(page.getWindow().getDecorView(), text);
        // The matched view is usually a text inside an item; climbing parents until one carries a
        // tag reaches the item the page listens on, so some ancestor must have a tag.
        while (item.getTag() == null) {
            item = (View) item.getParent();
        }
        // Only ACTION_UP is sent, at zero coordinates, because the page reacts to touch-up alone.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // getNextStartedActivity removes the intent it returns, so each touch yields only what
        // that touch started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void placeShowsItsTextsAndFactsAndOpensTheirTargets() throws Exception {
        ServerSideChapterActivity chapters = chapters();
        POIDetailActivity townHall = poi(chapters, "Sights", "Old Town", "Town Hall");
        assertEquals("Town Hall", text(townHall, R.id.AbstractActivity__TitleBar_LowerTextView));
        assertEquals("Stepped gable of 1421 over the market square.", text(townHall, R.id.POIDetailActivity_poiTeaserTextView));
        assertTrue(text(townHall, R.id.POIDetailActivity_poiTextView).startsWith("The town hall is the oldest brick building"));

        // The phone item yields a tel: URI carrying the number exactly as displayed.
        assertEquals("tel:+00 4711 1001", touch(townHall, "+00 4711 1001").getDataString());
        // The address item's URI names location 2001101 in guide 2001, that is, the Town Hall.
        assertTrue(touch(townHall, "Marktplatz 1, Brennholm").getDataString().contains("locationId=2001101&guideId=2001"));
        Intent chapterPage = touch(townHall, "Read the article");
        assertEquals(LocationChapterActivity.class.getName(), chapterPage.getComponent().getClassName());

        Intent media = touch(townHall, townHall.getString(R.string.layout_more_photos));
        // The gallery is built from the intent the more-photos item started, so it opens on the
        // same place.
        LocationMediaGalleryActivity gallery = Robolectric.buildActivity(LocationMediaGalleryActivity.class, media).setup().get();
        assertTrue(text(gallery, R.id.AbstractActivity__TitleBar_LowerTextView).startsWith("Town Hall 1/"));
        // The image is set after the activity starts, so the check waits until the drawable is
        // there.
        await(() -> ((ImageView) gallery.findViewById(R.id.scc_gallery__content)).getDrawable() != null);

        // Going back to the chapter screen lets a second path, Harbour then Lighthouse, be tapped
        // on it.
        chapters.onBackPressed();
        POIDetailActivity lighthouse = poi(chapters, "Harbour", "Lighthouse");
        Intent link = touch(lighthouse, "http://localhost/en/guide/show/2001103");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/en/guide/show/2001103", link.getDataString());
    }

    @Test
    public void verticalFlingScrollsThePlaceShown() throws Exception {
        POIDetailActivity page = poi(chapters(), "Sights", "Old Town", "St. Kolja Church");
        ScrollableGallery gallery = (ScrollableGallery) page.findViewById(R.id.poi_gallery);
        // Down at y=400 and up at y=100 a moment later is an upward swipe, matching the fling's y
        // velocity of -4000.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 100, 0);
        gallery.onFling(down, up, 0, -4000);
        // swiped back to the Town Hall, then flung up
        gallery.setSelection(0);
        // Idling the main looper delivers the selection change, so the title bar names the Town
        // Hall.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Town Hall", text(page, R.id.AbstractActivity__TitleBar_LowerTextView));
        ScrollView townHall = (ScrollView) gallery.getSelectedView().findViewById(R.id.POIDetailActivity__ScrollView);
        gallery.onFling(down, up, 0, -4000);
        // Advancing the clock 300 ms lets the scroller move on, so computeScroll leaves a scroll
        // position above 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        townHall.computeScroll();
        assertTrue(townHall.getScrollY() > 0);
    }

    @Test
    public void deepLinkOpensThePlaceInTheGuideOpen() throws Exception {
        freshProcess();
        // The URI is the resource's scheme plus "://2001102", the church's location id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TestGuides.context().getString(R.string.intent_poi_detail_schema)
                + "://2001102"), TestGuides.context(), POIDetailActivity.class);
        // with no guide open yet there is no page to show
        assertTrue(Robolectric.buildActivity(POIDetailActivity.class, link).setup().get().isFinishing());

        // Opening the chapter screen opens guide 2001, after which the same link shows the church.
        chapters();
        POIDetailActivity church = Robolectric.buildActivity(POIDetailActivity.class, link).setup().get();
        assertEquals("St. Kolja Church", text(church, R.id.AbstractActivity__TitleBar_LowerTextView));
    }
}
