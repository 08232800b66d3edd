/*
 * Follows a liked place from its detail screen into the favourite places tab and opens it again
 * from there. It then checks that logging off empties the favourites list of a main screen that
 * was opened before the guide was installed. Before the like, a new user is registered and logged
 * in against the server. favourites switches a main screen to its favourites tab and returns that
 * tab's list. The test runs with the h1200dp qualifier, a screen 1200dp tall.
 */
package com.garsavex.activities.fragments;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.MapActivityTest.guideScreen;
import static com.garsavex.activities.MapActivityTest.poiShown;
import static com.garsavex.activities.MapActivityTest.tapRow;
import static com.garsavex.activities.SearchTest.find;
import static com.garsavex.activities.SearchTest.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.TestGuides;
import com.garsavex.activities.DayPlannerTest;
import com.garsavex.activities.LoginActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.POIDetailActivity;
import com.garsavex.activities.ServerSideChapterActivity;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.LoginRequest;
import com.garsavex.network.api.RegistrationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FavoritePlacesFragmentTest {

    /** Shows the favourite places tab of that main screen and returns its list. */
    private static ListView favourites(MainActivity main) {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Selecting the my guides tab first makes the next call a real tab change, even when
        // favourite places was already current.
        tabs.setCurrentTabByTag(MainActivity.TAB_MY_GUIDES);
        tabs.setCurrentTabByTag(MainActivity.TAB_FAVOURITE_PLACES);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The ViewPager's current item is the fragment of the shown tab, and the list lives in
        // that fragment's view.
        View tab = ((TabsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return (ListView) tab.findViewById(R.id.AbstractListActivity__ListView);
    }

    @Test
    public void aLikedPlaceIsListedAndOpensItsPageUntilTheUserLogsOff() throws Exception {
        freshProcess();
        AppHost.services();
        AppHost.launch();
        // first is the screen whose favourites are checked at the end, both before and after the
        // logoff.
        MainActivity first = AppHost.next(MainActivity.class, 30000); // its tabs are built before any guide is installed
        Guide brennholm = TestGuides.install(2001);
        // precondition: a new user of the server, logged in as APIManager.loginASync logs in
        Context context = TestGuides.context();
        // nanoTime gives a new user name on each run, so registration does not clash with an
        // earlier run's user.
        String user = "fav" + System.nanoTime();
        NetworkManager network = NetworkManager.getInstance(context);
        network.execute(new RegistrationRequest(context, TestGuides.language(), user, "secret", user + "@example.org", false));
        // The login's user data becomes the app's current user, and the like button then acts for
        // this user.
        DataController.getInstance().setUserData(
                network.execute(new LoginRequest(context, TestGuides.language(), user, "secret", false)).getUserData());

        ServerSideChapterActivity guide = guideScreen(brennholm);
        tapRow(guide, "Sights");
        tapRow(guide, "Harbour");
        tapRow(guide, "Lighthouse");
        POIDetailActivity page = AppHost.next(POIDetailActivity.class, 30000);
        // A touch at offset (5, 5) presses the like button. The wait below ends once place 2001103
        // is among the user's favourite places.
        DayPlannerTest.touch(page.findViewById(R.id.POIDetailActivity__i_like_btn), 5, 5);
        await(() -> DataController.getInstance().getUserData().isFavoritePlace(2001103));

        // The navigation bar's favourites button opens a new main screen showing the favourites
        // tab.
        page.findViewById(R.id.NavigationBar__FavouritePlacesButtonContainer).performClick();
        MainActivity main = AppHost.next(MainActivity.class, 30000);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        View tab = ((TabsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ListView list = (ListView) tab.findViewById(R.id.AbstractListActivity__ListView);
        // The adapter fills asynchronously, so the test waits for a non-empty one before reading
        // item 0.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Lighthouse", ((ServerSideChapter) list.getAdapter().getItem(0)).getTitle());
        // The lower title bar text must be the favourites header formatted with a count of 1.
        assertEquals(main.getString(R.string.favorites_tab_header_filled_list_title, 1),
                ((TextView) tab.findViewById(R.id.AbstractActivity__TitleBar_LowerTextView)).getText().toString());
        // Clicking the first row must open the detail screen of the liked place again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Lighthouse", poiShown(AppHost.next(POIDetailActivity.class, 30000)));

        ListView firstList = favourites(first);
        // The earlier main screen must also list exactly one favourite without being reopened.
        await(() -> firstList.getAdapter() != null && firstList.getAdapter().getCount() == 1);

        // Logoff runs on a login screen built directly from the login intent for the first main
        // screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ActivityHelper.createLoginIntent(first)).setup().get();
        login.findViewById(R.id.LoginAndRegistration__LogoffButton).performClick();
        ListView afterLogoff = favourites(first);
        // After logoff, the list has no adapter or an empty one, and the empty-favourites text is
        // found among the views of the list's parent.
        assertTrue(afterLogoff.getAdapter() == null || afterLogoff.getAdapter().getCount() == 0);
        assertNotNull(find((View) afterLogoff.getParent(), main.getString(R.string.layout_favorites_empty)));
    }
}
