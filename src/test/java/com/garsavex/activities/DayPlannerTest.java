/*
 * Drives the day planner through its screens under Robolectric and checks both what the lists show
 * and what DayPlannerManager has stored. The static helpers install the guide, fill its current
 * day, open screens, read list rows or saved titles, and send touches and dialog confirmations.
 * Each helper that acts idles the main looper, so posted work has run before an assertion. Several
 * helpers are shared with MapActivityTest, which lends its guide-screen, row and pin helpers in
 * return. Each test starts from brennholm(); then day() fills the current day before the planner
 * screen is opened.
 */
package com.garsavex.activities;

import static com.garsavex.activities.MapActivityTest.guideScreen;
import static com.garsavex.activities.MapActivityTest.pins;
import static com.garsavex.activities.MapActivityTest.tapPin;
import static com.garsavex.activities.MapActivityTest.poiShown;
import static com.garsavex.activities.MapActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DayPlannerHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a phone tall enough to show a day's rows
public class DayPlannerTest {

    /** A touch (down, up) at x, y of the view, as a finger gives it. */
    public static void touch(View view, float x, float y, int... actions) {
        // All events of one call share this timestamp as both down time and event time.
        long now = SystemClock.uptimeMillis();
        // With no actions given, a tap is sent: ACTION_DOWN then ACTION_UP. Callers pass DOWN
        // alone, or MOVE and UP, to split a drag across two calls.
        for (int action : actions.length > 0 ? actions : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        // Idling the main looper runs what the touch posted, such as clicks and list updates,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brennholm installed, with the day planner as a freshly started app has it. */
    static Guide brennholm() throws Exception {
        Guide guide = TestGuides.install(2001);
        DataController.getInstance().setDayPlannerManager(null); // host part: the singleton as a new process has it
        return guide;
    }

    /** Opens the day planner from the navigation bar, as a user does. */
    static DayPlannerDayActivity dayPlanner(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.NavigationBar__DayPlannerButtonContainer).performClick();
        return AppHost.next(DayPlannerDayActivity.class, 30000);
    }

    /** The current day of the guide, with those POIs (precondition). */
    static PoiList day(Guide guide, int... locationIds) {
        DayPlannerManager planner = DataController.getInstance().getDayPlannerManager(TestGuides.context());
        // initPoiList gives the guide's current day, which the tests show named after the guide.
        // The ids are then added in argument order, which is the order that rows(), saved() and
        // the numbered map pins report. With no ids the day stays empty, and the planner then
        // opens its editor directly.
        PoiList day = DayPlannerHelper.initPoiList(planner, guide);
        for (int id : locationIds) {
            planner.addPoiToList(day.getPoiListId(), id);
        }
        return day;
    }

    /** Titles of the rows a list shows. */
    static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.AbstractListActivity__ListView);
        List<String> titles = new ArrayList<String>();
        // Counts over the adapter, not the visible children, so rows scrolled off screen count
        // too. Items that are not ServerSideChapter are left out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ServerSideChapter) {
                titles.add(((ServerSideChapter) item).getTitle());
            }
        }
        return titles;
    }

    /** The POIs of a day as the database holds them, in their order. */
    static List<String> saved(PoiList day) {
        List<String> titles = new ArrayList<String>();
        // Reads through the manager rather than the screen, so an assertion on it proves that a
        // change reached storage.
        for (ServerSideChapter poi : DataController.getInstance().getDayPlannerManager(TestGuides.context())
                .getPoiListItems(day.getPoiListId())) {
            titles.add(poi.getTitle());
        }
        return titles;
    }

    /** The guide's days as the database holds them, in their order. */
    static List<String> days() {
        List<String> names = new ArrayList<String>();
        for (PoiList day : DataController.getInstance().getDayPlannerManager(TestGuides.context()).getPoiLists()) {
            names.add(day.getPoiListName());
        }
        return names;
    }

    /** The shown row of that title. */
    static View row(Activity screen, String title) {
        ListView list = (ListView) screen.findViewById(R.id.AbstractListActivity__ListView);
        // Only attached children are searched, matched to adapter items by adding the first
        // visible position, because the caller needs a real view to click inside. A title that is
        // not on screen throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof ServerSideChapter && title.equals(((ServerSideChapter) item).getTitle())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown");
    }
    static void confirm() {
        // Takes the most recent dialog, so call it right after the action that showed the
        // confirmation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void poiPageToggleAddsThePoiToTheDayList() throws Exception {
        ServerSideChapterActivity guide = guideScreen(brennholm());
        tapRow(guide, "Eat & Drink");
        tapRow(guide, "Fischhalle");
        POIDetailActivity page = AppHost.next(POIDetailActivity.class, 30000);
        TextView toggle = (TextView) page.findViewById(R.id.POIDetailActivity__AddToDayPlannerButton);
        // A touch rather than performClick, so the toggle is reached through its touch handling.
        // Its label flipping to the remove text shows that the POI is now in the day.
        touch(toggle, 5, 5);
        assertEquals(page.getString(R.string.poi_detail_button_remove_from_day_planner), toggle.getText().toString());

        DayPlannerDayActivity day = dayPlanner(page);
        assertEquals("[Fischhalle]", rows(day).toString());
        ((ListView) day.findViewById(R.id.AbstractListActivity__ListView)).performItemClick(null, 0, 0);
        assertEquals("Fischhalle", poiShown(AppHost.next(POIDetailActivity.class, 30000)));
    }

    @Test
    public void editingADayReordersByDraggingAndDeletes() throws Exception {
        Guide brennholm = brennholm();
        ServerSideChapterActivity guide = guideScreen(brennholm);
        // Three POIs in this order; the day screen lists them in the same order.
        PoiList plan = day(brennholm, 2001101, 2001103, 2001201);
        DayPlannerDayActivity day = dayPlanner(guide);
        assertEquals("[Town Hall, Lighthouse, Fischhalle]", rows(day).toString());
        // The title bar button opens the editor for the day.
        day.findViewById(R.id.AbstractActivity__TitleBar_Button).performClick();
        DayPlannerDayEditActivity edit = AppHost.next(DayPlannerDayEditActivity.class, 30000);

        // drag the first row by its grabber (right edge) onto the second one
        ListView list = (ListView) edit.findViewById(R.id.AbstractListActivity__ListView);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // 10 pixels from the list's right edge, where each row's drag grabber sits.
        float x = list.getWidth() - 10;
        // Down at the vertical centre of the first row picks it up. The move and up in the next
        // call drop it on the second row's centre, swapping the two rows.
        touch(list, x, first.getTop() + first.getHeight() / 2f, MotionEvent.ACTION_DOWN);
        touch(list, x, second.getTop() + second.getHeight() / 2f, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertEquals("[Lighthouse, Town Hall, Fischhalle]", rows(edit).toString());
        // The same order in the database shows the drop was saved, not only redrawn.
        assertEquals("[Lighthouse, Town Hall, Fischhalle]", saved(plan).toString());

        // delete the first one through its icon button
        list.getChildAt(0).findViewById(R.id.ServerSideChapterContentView__IconViewContainer).performClick();
        // The icon button asks first; confirming deletes the top row, which after the drag is
        // Lighthouse.
        confirm();
        assertEquals("[Town Hall, Fischhalle]", rows(edit).toString());
        assertEquals("[Town Hall, Fischhalle]", saved(plan).toString());
    }

    @Test
    public void addPlacesAddsAPoiFromTheChapterList() throws Exception {
        Guide brennholm = brennholm();
        ServerSideChapterActivity guide = guideScreen(brennholm);
        // No ids, so the day exists but is empty.
        PoiList plan = day(brennholm);
        dayPlanner(guide); // an empty day opens its editor
        DayPlannerDayEditActivity edit = AppHost.next(DayPlannerDayEditActivity.class, 30000);
        edit.findViewById(R.id.SSCList__LowerButtonAddPoi).performClick();
        DayPlannerSSCActivity chapters = AppHost.next(DayPlannerSSCActivity.class, 30000);
        tapRow(chapters, "Eat & Drink");
        // The row's right button adds that POI to the current day without leaving the list.
        row(chapters, "Café Möwe").findViewById(R.id.day_planner_list_right_button_container).performClick();
        assertEquals("[Café Möwe]", saved(plan).toString());
    }

    @Test
    public void nextPastTheLastDayAddsADay() throws Exception {
        Guide brennholm = brennholm();
        ServerSideChapterActivity guide = guideScreen(brennholm);
        // One POI, so the planner opens the day screen rather than the editor.
        day(brennholm, 2001201);
        DayPlannerDayActivity day = dayPlanner(guide);
        // This is the last day, so the right arrow starts the screen that creates a new day
        // instead of moving on.
        day.findViewById(R.id.day_planner_navigation_bar_button_right).performClick();
        DayPlannerEditActivity add = AppHost.next(DayPlannerEditActivity.class, 30000);
        add.findViewById(R.id.day_planner_edit_pick_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is the fifth month, as the day name
        // asserted below shows.
        picker.updateDate(2025, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback update the editor before it saves.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.day_planner_add_day_save).performClick();
        DayPlannerDayEditActivity edit = AppHost.next(DayPlannerDayEditActivity.class, 30000);
        // The existing day keeps the guide's name; the new day is named after the picked date and
        // comes after it.
        assertEquals("[Brennholm, 17. May 2025]", days().toString());
        assertEquals("[]", rows(edit).toString()); // the new day, ready for places
    }

    @Test
    public void editingTheDaysDeletesOne() throws Exception {
        Guide brennholm = brennholm();
        guideScreen(brennholm);
        // day() is not called here, so the three added days are the only ones, in the order added.
        DayPlannerManager planner = DataController.getInstance().getDayPlannerManager(TestGuides.context());
        planner.addPoiList("Friday");
        planner.addPoiList("Saturday");
        planner.addPoiList("Sunday");
        // The days editor is built directly from its intent rather than reached through the
        // planner screens.
        DayPlannerEditActivity edit = Robolectric.buildActivity(DayPlannerEditActivity.class,
                ActivityHelper.createDayPlannerEditActivityIntent(TestGuides.context(), brennholm, false)).setup().get();
        ListView list = (ListView) edit.findViewById(R.id.AbstractListActivity__ListView);
        // Child 1 is the second row, Saturday; its delete button asks for confirmation first.
        list.getChildAt(1).findViewById(R.id.day_planner_edit_delete_day).performClick();
        confirm();
        assertEquals("[Friday, Sunday]", days().toString());
        // Sunday, now second, reports sequence 1, so after a delete the sequence numbers match the
        // list positions.
        assertEquals(1, planner.getPoiLists().get(1).getSequence());
    }

    @Test
    public void dayMapShowsTheDaysPoisNumberedAndATapOpensOne() throws Exception {
        Guide brennholm = brennholm();
        ServerSideChapterActivity guide = guideScreen(brennholm);
        // The current day gets three POIs, and a second day, Sunday, gets one more, so the
        // navigation below has a next day to go to.
        day(brennholm, 2001101, 2001103, 2001201);
        DayPlannerManager planner = DataController.getInstance().getDayPlannerManager(TestGuides.context());
        planner.addPoiToList(planner.addPoiList("Sunday").getPoiListId(), 2001202);
        // The day screen's map button opens the day's map; nextMap waits until its tile source is
        // set.
        dayPlanner(guide).findViewById(R.id.SSCList__LowerButtonMap).performClick();
        DayPlannerMapActivity map = MapActivityTest.nextMap(DayPlannerMapActivity.class);
        // Pins arrive after the screen is shown, so the test waits for all three. Their numbers
        // follow the day's order.
        AppHost.await(() -> pins(map, true).size() == 3);
        assertEquals("[1 Town Hall, 2 Lighthouse, 3 Fischhalle]", pins(map, true).toString());
        View preview = map.findViewById(R.id.GoogleMapsActivity__Preview);
        for (String poi : new String[] {"Lighthouse", "Fischhalle"}) { // the middle and the last one
            // tapPin waits past the single-tap delay, so the preview is already filled when it is
            // read.
            tapPin(map, poi);
            assertEquals(poi, ((TextView) preview.findViewById(R.id.ServerSideChapterContentView__TitleView)).getText().toString());
            preview.performClick();
            assertEquals(poi, poiShown(AppHost.next(POIDetailActivity.class, 30000)));
            tapPin(map, null); // a tap beside the pins closes the preview
        }

        // the day-navigation bar: the next day, then past the last day the editor for a new one
        map.findViewById(R.id.day_planner_navigation_bar_button_right).performClick();
        // Waits on the pin text, because the previous day's pins are replaced after the click
        // returns.
        AppHost.await(() -> pins(map, true).toString().equals("[1 Café Möwe]"));
        map.findViewById(R.id.day_planner_navigation_bar_button_right).performClick();
        // Past the last day, the right arrow opens the days editor from the map as well.
        AppHost.next(DayPlannerEditActivity.class, 30000);
    }

}
