package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.TestGuides;
import com.garsavex.activities.fragments.SearchFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The All guides tab (search list), its search field and a tap on the free guide; host helpers for the guide screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The shown view under root with that text, or null. */
    public static View find(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = find(((ViewGroup) root).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Waits for a row with that text in a list under root and taps it. */
    public static void tapRow(View root, CharSequence text) throws InterruptedException {
        View[] hit = new View[1];
        AppHost.await(() -> (hit[0] = row(root, text)) != null);
        ListView list = (ListView) hit[0].getParent();
        list.performItemClick(hit[0], list.getPositionForView(hit[0]), 0);
    }

    static View row(View root, CharSequence text) {
        if (root instanceof ListView) {
            for (int i = 0; i < ((ListView) root).getChildCount(); i++) {
                if (find(((ListView) root).getChildAt(i), text) != null) {
                    return ((ListView) root).getChildAt(i);
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = row(((ViewGroup) root).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The first view under root (root included) that matches, or null. */
    public static View first(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = first(((ViewGroup) root).getChildAt(i), match);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The view with that text in a dialog that is showing now, or null. */
    static View inDialog(CharSequence text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View hit = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The view with that text in a shown dialog (waits for it). */
    public static View shown(CharSequence text) throws InterruptedException {
        View[] hit = new View[1];
        AppHost.await(() -> (hit[0] = inDialog(text)) != null);
        return hit[0];
    }

    /** Waits for a dialog with that text and taps it. */
    public static void tap(CharSequence text) throws InterruptedException {
        assertTrue(shown(text).performClick());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A fresh app process, as the system starts one for each run: drops the process-wide
     * controller left by an earlier test in this JVM (its guide list and user) and connects this
     * test's database (TestGuides.connect closes a connection still open on an earlier test's files).
     */
    public static void freshProcess() throws Exception {
        Field instance = DataController.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestGuides.connect();
    }

    /** Starts the app and returns the All guides list once the server's guides are in it. */
    public static ListView allGuides() throws Exception {
        freshProcess();
        AppHost.services();
        AppHost.launch();
        MainActivity main = AppHost.next(MainActivity.class, 30000);
        ListView[] list = new ListView[1];
        AppHost.await(() -> (list[0] = searchList(main.getWindow().getDecorView())) != null
                && find(list[0], "Brennholm") != null && find(list[0], "Miravent") != null);
        // by then the package deals tab has the store's prices, so a guide's purchase choices
        // include the promoted deal
        AppHost.settle();
        return list[0];
    }

    private static ListView searchList(View root) {
        return (ListView) first(root, v -> v instanceof ListView && "SearchFragment_ListView".equals(v.getContentDescription()));
    }

    /** The guide as the app's database holds it, or null. */
    public static Guide installed(int guideId) throws Exception {
        for (Guide guide : DatabaseManager.connectedInstance(TestGuides.context(), null).getGuides(TestGuides.language())) {
            if (guide.getLocationId() == guideId) {
                return guide;
            }
        }
        return null;
    }

    /** Whether a dialog with that text is still showing. */
    static boolean showing(CharSequence text) {
        return inDialog(text) != null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void allGuidesTabListsTheServersGuides() throws Exception {
        ListView list = allGuides();
        assertNotNull(find(list, "2 items"));
        assertNotNull(find(row(list, "Brennholm"), "Basic"));
        assertNotNull(find(row(list, "Miravent"), "Premium"));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        ListView list = allGuides();
        MainActivity main = (MainActivity) list.getContext();
        assertTrue(main.onSearchRequested());
        View searchBar = (View) list.getParent().getParent();
        EditText field = (EditText) searchBar.findViewById(R.id.WidgetSearchField_text);
        assertTrue(field.isShown());
        field.setText("mira");
        AppHost.await(() -> find(list, "Brennholm") == null);
        assertNotNull(find(list, "Miravent"));
        searchBar.findViewById(R.id.WidgetSearchField_clear_button).performClick();
        AppHost.await(() -> find(list, "Brennholm") != null);
        assertNotNull(find(list, "2 items"));

        // sorted without a position fix, every guide stays (the stand-in serves 2 guides; the
        // sort button shows from 5 on)
        View sortButton = ((SearchFragment) list.getOnItemClickListener()).getView()
                .findViewById(R.id.AbstractActivity__TitleBar).findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
        sortButton.performClick();
        ServerSideChapterTest.tapCell(list.getRootView(), R.id.SSCFilter__SortGridView, string(R.string.common_alphabet));
        AppHost.await(() -> !showing(string(R.string.dialog_wait_text))); // the sorted list is in
        sortButton.performClick(); // the sort controls close again
        AppHost.await(() -> find(list, "Brennholm") != null && find(list, "Miravent") != null);
    }

    @Test
    public void tappingTheFreeGuideDownloadsItAndOpensTheCoverFlow() throws Exception {
        tapRow(allGuides(), "Brennholm");
        shown(string(R.string.layout_download_preview));
        assertFalse(showing(string(R.string.dialog_wait_text)));
        tap(string(R.string.layout_download_preview));
        CoverFlowActivity coverFlow = AppHost.next(CoverFlowActivity.class, 60000);
        assertEquals("Brennholm", text(coverFlow, R.id.coverFlowActivity__cityTitleTextView));
        assertTrue(installed(2001).getLocations().size() > 0);
    }
}
