/*
 * Drives the chapter screen of installed guide 2001 into its picture gallery. It checks that the
 * thumbnails load, that the main picture is decoded, and that a tapped thumbnail takes the
 * selected frame colour. It also checks that the thumbnails are fetched again after a stop and
 * restart. The frame helper reads a thumbnail's frame colour, which the test compares between
 * thumbnails rather than against fixed values.
 */
package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static com.garsavex.activities.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.activities.fragments.ServerSideChapterGalleryFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.SortItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The picture gallery chapter of a guide. */
@RunWith(RobolectricTestRunner.class)
public class ServerSideChapterGalleryTest {

    /** The frame colour of the thumbnail with that label. */
    private static int frame(View thumbs, String label) {
        // find returns the view showing the label, and its parent is the thumbnail cell that also
        // holds the frame view. The cast fails unless the frame background is a ColorDrawable.
        View thumb = (View) find(thumbs, label).getParent();
        return ((ColorDrawable) thumb.findViewById(R.id.ssc_gallery_thumbnail__frame).getBackground()).getColor();
    }

    @Test
    public void galleryShowsThePicturesAndATappedThumbnailIsShown() throws Exception {
        freshProcess();
        AppHost.services();
        // The chapter screen is built directly from the intent the app's helper creates, for guide
        // 2001 sorted by votes.
        ServerSideChapterActivity chapters = Robolectric.buildActivity(ServerSideChapterActivity.class,
                ActivityHelper.createServerSideChapterIntent(TestGuides.context(), TestGuides.install(2001),
                        SortItem.SortOptions.Votes)).setup().get();
        ListView list = (ListView) chapters.findViewById(R.id.AbstractListActivity__ListView);
        // Scrolls to the end of the list so the Pictures row, the last chapter, is laid out as a
        // view that tapRow can find.
        list.setSelection(list.getCount() - 1);
        tapRow(list, "Pictures");

        // Waits up to 30000 ms for the gallery screen that the tap starts.
        ServerSideChapterGalleryActivity gallery = AppHost.next(ServerSideChapterGalleryActivity.class, 30000);
        View thumbs = gallery.findViewById(R.id.ssc_gallery__drawer_thumbnails);
        // Thumbnail labels appear asynchronously, so the test polls until both exist before it
        // reads any frame.
        await(() -> find(thumbs, "Harbour at dusk") != null && find(thumbs, "Market day") != null);
        // the picture is decoded and shown
        ImageView content = (ImageView) gallery.findViewById(R.id.scc_gallery__content);
        // Polls until the content view holds a BitmapDrawable that has a bitmap, which shows the
        // picture was decoded.
        await(() -> content.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) content.getDrawable()).getBitmap() != null);
        assertTrue(((BitmapDrawable) content.getDrawable()).getBitmap().getWidth() > 0);
        // Harbour at dusk's frame colour at this point is the reference. After the click, Market
        // day must carry it and Harbour at dusk must not.
        int selected = frame(thumbs, "Harbour at dusk");

        ((View) find(thumbs, "Market day").getParent()).performClick();
        assertEquals(selected, frame(thumbs, "Market day"));
        assertNotEquals(selected, frame(thumbs, "Harbour at dusk"));

        // the user leaves once all thumbnails are in, and comes back: they are fetched again
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(ServerSideChapterGalleryFragment.class.getName())));
        // The preceding wait ensures no live thread's class name starts with the fragment's class
        // name, which covers its nested classes such as Fragment$1. The activity is then stopped,
        // restarted and started in the order Android uses when a user returns to it.
        Instrumentation host = new Instrumentation();
        host.callActivityOnStop(gallery);
        host.callActivityOnRestart(gallery);
        host.callActivityOnStart(gallery);
        await(() -> find(thumbs, "Harbour at dusk") != null && find(thumbs, "Market day") != null);
        // Exactly two children shows that the refetch did not append a second set of thumbnails to
        // the first.
        assertEquals(2, ((ViewGroup) thumbs).getChildCount());
    }
}
