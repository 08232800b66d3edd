/*
 * Builds the main tabbed screen by pairing a TabHost with a ViewPager through a TabsAdapter,
 * adding tabs one by one according to boolean resources and then selecting a start tab chosen from
 * the launching intent, a default and resource overrides. onCreate must run first, because every
 * later method relies on mTabHost and mTabsAdapter, which it assigns. New intents can switch tabs
 * and trigger push notification handling. Each onResume refreshes the offline button and
 * asynchronously requests the server configuration, saving its guide version in the shared
 * preferences. Search requests and activity results go only to the fragment of the selected tab.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.garsavex.DataController;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.CoverFlowFragment;
import com.garsavex.activities.fragments.FavoritePlacesFragment;
import com.garsavex.activities.fragments.GuideGridFragment;
import com.garsavex.activities.fragments.GuideListFragment;
import com.garsavex.activities.fragments.OptionsFragment;
import com.garsavex.activities.fragments.PackageDealsListFragment;
import com.garsavex.activities.fragments.SearchFragment;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.OfflineModeController;
import com.garsavex.helpers.OptionsMenuHelper;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.notification.PushNotificationHandler;

public class MainActivity extends AbstractFragmentActivity {

    /**
     * These strings are the tags given to newTabSpec, and setCurrentTabByTag selects tabs by the
     * same strings, so both sides must use these constants.
     */
    public static final String TAB_ALL_GUIDES = "SearchGuides";
    public static final String TAB_MY_GUIDES = "MyGuides";
    public static final String TAB_FAVOURITE_PLACES = "FavouritePlaces";
    public static final String TAB_OPTIONS = "OPTIONS";
    public static final String TAB_LOGIN = "Login";

    public static final String TAB_PACKAGE_DEALS = "PackageDeals";

    /**
     * The extra stored under this key is read with getString and compared with the tab tags above,
     * so it carries a tag rather than a numeric index.
     */
    public static final String KEY_SELECTED_TAB_INDEX = "AbstractTabActivityKey_SelectedTabIndex";

    public final static String KEY_MAINCOVERFLOW_VIEWTYPE = "MainActivity__KEY_MAINCOVERFLOW_VIEWTYPE";

    /**
     * Assigned on each onResume and null before the first one, which is why onPause checks it.
     */
    private OfflineModeController mOfflineModeController = null;

    private ViewPager mViewPager = null;
    private TabHost mTabHost = null;
    private TabsAdapter mTabsAdapter = null;
    /**
     * Read once in onCreate; it decides between the Options and Login first tab, picks the default
     * start tab and hides the offline button in onResume.
     */
    private boolean mIsLOptionsTabEnabled = false;

    /**
     * Extra holding an int id; handlePushNotification acts only on positive values.
     */
    public static final String KEY_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";

    /**
     * Called when activity was created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // set view
        setContentView(R.layout.tabbar_layout);

        // get information from intent, which tab should be selected at start
        Bundle extras = getIntent().getExtras();
        String selectedTab = null;
        if (extras != null) {
            selectedTab = extras.getString(MainActivity.KEY_SELECTED_TAB_INDEX);
        }

        // Default start tab when the intent names none: Options if that tab is enabled, otherwise
        // My Guides.
        mIsLOptionsTabEnabled = getResources().getBoolean(R.bool.enable_options_tab);
        if (selectedTab == null) {
            if (mIsLOptionsTabEnabled) {
                selectedTab = MainActivity.TAB_OPTIONS;
            } else {
                selectedTab = TAB_MY_GUIDES;
            }
        }

        // setup tabs
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // setup tabs pager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(3);

        // Installed on the DataController singleton before any tab is added; getServerConfig later
        // reads these preferences back from it.
        DataController.getInstance().setUserSharedPreferences(new UserSharedPreferences(getApplicationContext()));
        DataController.getInstance().setDayPlannerManager(new DayPlannerManager(getApplicationContext()));

        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        TabHost.TabSpec tabSpec;
        Bundle args;

        // Exactly one of the Options and Login tabs is added, and it always comes first.
        if (mIsLOptionsTabEnabled) {
            tabSpec = mTabHost.newTabSpec(TAB_OPTIONS);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_options, R.drawable.tabbar_icon_options));

            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);

            mTabsAdapter.addTab(tabSpec, OptionsFragment.class, args);
        } else {
            tabSpec = mTabHost.newTabSpec(TAB_LOGIN);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_settings, R.drawable.tabbar_icon_login));

            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);

            mTabsAdapter.addTab(tabSpec, LoginFragment.class, args);
        }

        // add search/grid tab
        if (getResources().getBoolean(R.bool.tabbar_show_all_guides)) {
            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);
            args.putSerializable("AbstractActivityKey_UsageType", LoginFragment.UsageType.FirstDisplayedActivity);

            tabSpec = mTabHost.newTabSpec(TAB_ALL_GUIDES);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_allguides, R.drawable.tabbar_icon_allguides));

            if (getResources().getBoolean(R.bool.use_grid_for_all_guides)) {
                mTabsAdapter.addTab(tabSpec, GuideGridFragment.class, args);
            } else {
                mTabsAdapter.addTab(tabSpec, SearchFragment.class, args);
            }
        } else {

            // no search/grid tab: so if search tab was pre-selected -> set to
            // MY_GUIDES
            if (selectedTab.equals(TAB_ALL_GUIDES)) {
                // selectedTab is never null here because the default was applied earlier, so this
                // equals call cannot throw.
                selectedTab = TAB_MY_GUIDES;
            }
        }

        // add favorite places tab
        if (getResources().getBoolean(R.bool.tabbar_show_favoritep_places)) {
            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);

            tabSpec = mTabHost.newTabSpec(TAB_FAVOURITE_PLACES);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_favourite_places, R.drawable.tabbar_icon_myguides));

            mTabsAdapter.addTab(tabSpec, FavoritePlacesFragment.class, args);
        }

        // add list/coverflow tab
        if (getResources().getBoolean(R.bool.tabbar_show_my_guides)) {
            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);

            tabSpec = mTabHost.newTabSpec(TAB_MY_GUIDES);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_myguides, R.drawable.tabbar_icon_myguides));

            if (getResources().getBoolean(R.bool.guidelist_show_coverflow)) {
                mTabsAdapter.addTab(tabSpec, CoverFlowFragment.class, args);
            } else {
                mTabsAdapter.addTab(tabSpec, GuideListFragment.class, args);
            }

            // This overrides whatever the intent or the default chose; for example, an intent
            // asking for OPTIONS still opens on My Guides when this flag is true.
            if (getResources().getBoolean(R.bool.tabbar_preselect_my_guides)) {
                selectedTab = TAB_MY_GUIDES;
            }
        }

        // add package deals tab
        if (getResources().getBoolean(R.bool.enable_package_deals_tab)) {
            args = new Bundle();
            args.putBoolean("AbstractActivityKey_NavigationBarVisibility", true);

            tabSpec = mTabHost.newTabSpec(TAB_PACKAGE_DEALS);
            tabSpec.setIndicator(getTabView(R.string.tabbar_name_package_deals, R.drawable.tabbar_icon_package));

            mTabsAdapter.addTab(tabSpec, PackageDealsListFragment.class, args);
        }

        // Runs after all tabs exist, since only the tags of added tabs can be found.
        mTabHost.setCurrentTabByTag(selectedTab);

        // show the title bar fix view when the custom navigation bar is used
        if (getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
            View view = findViewById(R.id.AbstractActivity_TitlebarFix);
            view.setVisibility(View.VISIBLE);
        }

        // Fonts are overridden only when the custom font name resource is non-empty, starting from
        // the tab bar container view.
        if (!"".equals(getString(R.string.custom_font_name))) {
            View currentView = findViewById(R.id.TabBar_container_main);
            overrideFonts(this, currentView);
        }

        // Push notifications are processed only when the launching intent carries the id extra,
        // and not again when the activity is recreated.
        if (savedInstanceState == null && extras != null && extras.containsKey(MainActivity.KEY_PUSH_NOTIFICATION_ID)) {
            handlePushNotification(extras);
        }

    }

    /**
     * The tab named in a new intent is selected, but the default here is always My Guides, and
     * neither the Options setting nor the preselect flag used in onCreate applies.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Bundle extras = intent.getExtras();

            String selectedTab = intent.getStringExtra(MainActivity.KEY_SELECTED_TAB_INDEX);
            if (selectedTab == null) {
                selectedTab = MainActivity.TAB_MY_GUIDES;
            }

            mTabHost.setCurrentTabByTag(selectedTab);

            if (extras != null && extras.containsKey(MainActivity.KEY_PUSH_NOTIFICATION_ID)) {
                handlePushNotification(extras);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A controller is fetched again on every resume for the current offline button view, and
        // onPause releases it through its onPause.
        mOfflineModeController = OfflineModeController.getInstance(this, findViewById(R.id.NavigationBar__OfflineButtonView));
        mOfflineModeController.decorateNavigationButton();

        // With the Options tab enabled, the offline button and its delimiter are hidden after
        // being decorated.
        if (mIsLOptionsTabEnabled) {
            findViewById(R.id.NavigationBar__OfflineButtonView).setVisibility(View.GONE);
            findViewById(R.id.tabbar_offline_icon_delimiter).setVisibility(View.GONE);
        }

        // The server configuration is requested again on every resume, not only once.
        getServerConfig();
    }

    @Override
    public void onPause() {
        if (mOfflineModeController != null) {
            mOfflineModeController.onPause();
        }
        super.onPause();
    }

    @Override
    public boolean onSearchRequested() {
        // forward activation of search dialog only to the current active view
        Fragment currentFragment = mTabsAdapter.getItem(mTabsAdapter.getSelectedTab());

        // Only AbstractFragment subclasses receive the request; any other fragment makes this
        // return false, so the search is reported as unhandled.
        if (currentFragment != null && currentFragment instanceof AbstractFragment) {
            AbstractFragment fragment = (AbstractFragment) currentFragment;
            return fragment.onSearchRequested();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to the active Facebook session, if there is one, before the selected
        // tab's fragment sees it.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }

        // forward results only to the current active view
        Fragment currentFragment = mTabsAdapter.getItem(mTabsAdapter.getSelectedTab());

        if (currentFragment != null && currentFragment instanceof AbstractFragment) {
            AbstractFragment fragment = (AbstractFragment) currentFragment;
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a view object to show in the tab bar.
     *
     * @param tabTitleResourceId
     * @param iconDrawableResourceId
     * @return A view object to show in the tab bar.
     */
    private View getTabView(int tabTitleResourceId, int iconDrawableResourceId) {
        // Each call inflates a new indicator, which must contain the TabBar_tab__icon and
        // TabBar_tab__text views or the casts below fail with null views.
        View indicator = getLayoutInflater().inflate(R.layout.tabbar_tab, null);

        ImageView icon = (ImageView) indicator.findViewById(R.id.TabBar_tab__icon);
        icon.setImageResource(iconDrawableResourceId);

        TextView text = (TextView) indicator.findViewById(R.id.TabBar_tab__text);
        text.setText(tabTitleResourceId);

        return indicator;
    }

    public void showPreviousTab() {
        // The index of the tab to return to comes from the TabsAdapter.
        mTabHost.setCurrentTab(mTabsAdapter.getPreviousTab());
    }

    @Override
    protected Fragment[] createFragments() {
        // Empty because the screen's fragments come from the TabsAdapter tabs built in onCreate,
        // not from this method.
        return new Fragment[] {};
    }

    @Override
    public Activity getActivity() {
        // This activity serves as the context for the config request, the rate dialog and the push
        // notification handler.
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu always uses the AllGuides type, whichever tab is showing.
        OptionsMenuHelper.inflateMenu(getMenuInflater(), menu, getResources(), OptionsMenuHelper.MenuType.AllGuides);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id is passed to the superclass, whose result
        // is returned.
        boolean returnValue = true;

        if (item.getItemId() == R.id.Menu_AboutItem) {
            Intent intent = ActivityHelper.createAboutUsIntent(this);
            startActivity(intent);
        } else if (item.getItemId() == R.id.Menu_My_Guides_Item) {
            mTabHost.setCurrentTabByTag(TAB_MY_GUIDES);
        } else if (item.getItemId() == R.id.Menu_All_Guides_Item) {
            // Selecting by tag targets only tabs that onCreate actually added, since their
            // presence depends on resource flags.
            mTabHost.setCurrentTabByTag(TAB_ALL_GUIDES);
        } else if (item.getItemId() == R.id.Menu_RateMeItem) {
            AppPrompter rateDialog = new AppPrompter(getActivity());
            rateDialog.handleGeneralRateDialog();
        } else if (item.getItemId() == R.id.Menu_FavoritesItem) {
            mTabHost.setCurrentTabByTag(TAB_FAVOURITE_PLACES);
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    private void getServerConfig() {
        // The request carries the current language. Only onFinish does any work, so a start,
        // cancel or error leaves the stored guide version unchanged.
        ServerConfigRequest request = new ServerConfigRequest(getActivity(), getLanguage());
        ConnectionListener<ServerConfigResponse> listener = new ConnectionListener<ServerConfigResponse>() {

            @Override
            public void onStart(Request<ServerConfigResponse> request) {
            }

            @Override
            public void onCancel(Request<ServerConfigResponse> request) {
            }

            @Override
            public void onError(Request<ServerConfigResponse> request, Exception exception) {
            }

            @Override
            public void onFinish(Request<ServerConfigResponse> request, ServerConfigResponse response) {
                // Preferences are read through the DataController that onCreate populated, and the
                // guide version from the response is stored in them.
                UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(MainActivity.this.getApplicationContext());
                usp.setGuideVersion(response.getGuideVersion());
            }
        };

        getAsync(request, listener);
    }

    private void handlePushNotification(Bundle extras) {
        // When push notifications are disabled by resource, the extras are ignored without any log
        // entry.
        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            // Bundle.getInt returns 0 when the key is missing or holds another type, so such cases
            // fall through to the error branch, as does any negative id.
            int pushNotificationId = extras.getInt(KEY_PUSH_NOTIFICATION_ID);
            if (pushNotificationId > 0) {
                Log.v("garsavex", "Processing push notification with id " + pushNotificationId);

                PushNotificationHandler pushNotificationHandler = new PushNotificationHandler(getActivity(), getLanguage(), pushNotificationId);
                pushNotificationHandler.handle();
            } else {
                Log.e("garsavex", "Key " + KEY_PUSH_NOTIFICATION_ID + " invalid: " + pushNotificationId);
            }
        }
    }

    /**
     * Selects a tab by one of the TAB_ tag constants, for callers outside this activity.
     */
    public void showTab(String tab) {
        mTabHost.setCurrentTabByTag(tab);
    }
}
