/*
 * Loads the list of guides from the server, shows them in a grid and prefetches their photos on a
 * background thread. A guide search starts from onResume or the reload button, and its listener
 * either shows the empty-list state or starts ListPhotoDownloadThread. That thread fetches a first
 * batch of photos, paints the grid on the UI thread, then fetches the rest. Loading and result
 * dialogs go through setLoadingDialog, which holds them back while the tab page is in the
 * background. Package deals and uses-left notifications are only requested when
 * mPackageDealsEnabled is set.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.adapters.GuideGridAdapter;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.PackageDealsRequest;
import com.garsavex.network.api.PackageDealsResponse;
import com.garsavex.network.api.SearchGuideRequest;
import com.garsavex.network.api.SearchGuideResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid of all available guides.
 */
public class GuideGridFragment extends AbstractGridFragment<TransientGuide> implements
        TabsAdapter.PageFragmentSelectedListener {

    /**
     * List of all guides.
     */
    private List<TransientGuide> mGuides = null;

    /**
     * The container for the view when the list is empty, contains the offline message and reload
     * button
     */
    private ViewGroup mEmptyListTextContainer;

    /**
     * The 'Reload' button.
     */
    private Button mReloadButton = null;

    /**
     * Loading dialog, which shall be deferred until the page is shown again.
     */
    private Runnable mLoadDialog = null;

    /**
     * Tracks whether this tab page is in front. It is read and written only inside synchronized
     * methods, so network callbacks and page-selection events agree on whether a dialog runs now
     * or waits.
     */
    private boolean mIsShowing = false;

    /**
     * Read from the fragment arguments in onCreate and cleared once the startup notifications have
     * been shown, so a later onCreateView for the same instance does not show them again.
     */
    private LoginFragment.UsageType mUsageType;

    /**
     * Created lazily the first time a non-empty notification list arrives, and then reused for
     * later updates.
     */
    private LinearLayout mUsesLeftNotificationContainer;

    /**
     * Guide count taken when the adapter was last built, before any search filtering; it is 0 when
     * mGuides is null.
     */
    private int mUnfilteredCount;

    private boolean mIsSpecials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the arguments lack this key the value is null, and the startup-notification check in
        // onCreateView simply does not match.
        mUsageType = (LoginFragment.UsageType) getArguments().getSerializable("AbstractActivityKey_UsageType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // decorateWidgets must run here, before onResume, because onResume, refreshGuideList and
        // showLoading all use mEmptyListTextContainer, which it assigns.
        hideSearchControls(false);
        decorateWidgets();
        TitleBarDecoration titleBarDecoration = new TitleBarDecoration();
        titleBarDecoration.setUpperText(getString(R.string.tabbar_name_allguides_tag));
        titleBarDecoration.setLowerText(getString(R.string.titlebar_name_allguides));
        decorateTitleBar(titleBarDecoration);

        // With the custom navigation flag the search controls are hidden and the title bar is
        // shown; without it the title bar is hidden.
        if (getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
            getSearchControlContainer().setVisibility(View.GONE);
            getTitleBar().setVisibility(View.VISIBLE);
            hideTitleBar(false);
        }
        else {
            hideTitleBar(true);
        }

        if (mUsageType == LoginFragment.UsageType.FirstDisplayedActivity) {
            showStartupNotifications(true, true);
            mUsageType = null; // Only show those (usually modal and interruptive) dialogs once
        }
        if (mPackageDealsEnabled) {
            fetchUsesLeft();
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mGuides = null;
        mReloadButton = null;
    }

    @Override
    public void onResume() {
        // If no guides are loaded yet, package deals are requested and the empty-list container
        // (offline message and reload button) stays visible until a list is painted.
        if ((mGuides == null) || (mGuides.size() == 0)) {
            refreshPackageDeals();
            mEmptyListTextContainer.setVisibility(View.VISIBLE);
        }

        doResume();

        super.onResume();
    }

    /**
     * Refresh all before-hand fetched data.
     */
    private void doResume() {
        // Work is done only when the grid has no content. A null mGuides means nothing has been
        // fetched, so a server request is made. A non-null list, possibly empty, is repainted from
        // memory without a request.
        Adapter adapter = getCollectionView().getAdapter();
        if ((adapter == null) || adapter.isEmpty()) {
            if (mGuides == null) {
                refreshGuideList();
            }
            else {
                displayList();
            }
        }

        if (mPackageDealsEnabled) {
            fetchUsesLeft();
        }

        // Redraws the visible cells even when the adapter is unchanged, so updated data such as
        // purchase state shows up.
        mCollectionView.invalidateViews();
    }

    @Override
    public synchronized void onPageShown() {
        mIsShowing = true;

        if (mLoadDialog != null) {
            runOnUiThread(mLoadDialog);
            mLoadDialog = null; // Show dialog only once
        }

        if (mPackageDealsEnabled) {
            fetchUsesLeft();
        }
    }

    @Override
    public synchronized void onPageBackground() {
        mIsShowing = false;
    }

    /**
     * If the page is showing, the dialog runs on the UI thread at once; otherwise it is stored. A
     * second deferred dialog replaces the first, so only the latest is shown when the page comes
     * back.
     */
    private synchronized void setLoadingDialog(Runnable dialog) {
        if (mIsShowing) {
            runOnUiThread(dialog);
        }
        else {
            mLoadDialog = dialog;
        }
    }

    /**
     * Handles the result of the guide search request.
     */
    private ConnectionListener<SearchGuideResponse> mGuideResponseListener =
            new ConnectionListener<SearchGuideResponse>() {

                @Override
                public void onFinish(Request<SearchGuideResponse> request, SearchGuideResponse response) {
                    // A null response is treated like an empty list: mGuides becomes null, so the
                    // next doResume requests the list again.
                    mGuides = (response == null ? null : response.getGuides());

                    // With no guides, the loading view is hidden and the reload container is
                    // shown, plus the server message if it is not empty. Otherwise the photo
                    // thread paints the grid once its first batch is done.
                    if ((mGuides == null) || (mGuides.size() <= 0)) {
                        final String msg = (response == null ? null : response.getMessage());
                        setLoadingDialog(new Runnable() {

                            @Override
                            public void run() {
                                showLoading(false, View.VISIBLE);
                                if (!TextUtils.isEmpty(msg)) {
                                    showInfo(msg);
                                }
                            }
                        });
                    }
                    else {
                        new ListPhotoDownloadThread().start();
                    }

                    // The longer timeout set in refreshGuideList is reset to the default in
                    // onFinish, onError and onCancel, so later requests do not keep it.
                    getNetworkManager().setTimeoutDivider(getResources().getInteger(
                            R.integer.network_socket_timeout_default_divider));

                }

                @Override
                public void onError(Request<SearchGuideResponse> request, Exception exception) {
                    Log.e("garsavex", "Search guide request failed", exception);
                    setLoadingDialog(new Runnable() {

                        @Override
                        public void run() {
                            showOfflineAlert();
                        }
                    });

                    getNetworkManager().setTimeoutDivider(getResources().getInteger(
                            R.integer.network_socket_timeout_default_divider));

                }

                @Override
                public void onStart(Request<SearchGuideResponse> request) {
                }

                @Override
                public void onCancel(Request<SearchGuideResponse> request) {
                    // A cancel is not deferred like the other outcomes; the loading view is hidden
                    // right away on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showLoading(false, View.VISIBLE);
                        }
                    });

                    getNetworkManager().setTimeoutDivider(getResources().getInteger(
                            R.integer.network_socket_timeout_default_divider));
                }
            };

    private ConnectionListener<PackageDealsResponse> mPackageDealResponseListener =
            new ConnectionListener<PackageDealsResponse>() {

                @Override
                public void onFinish(Request<PackageDealsResponse> request, PackageDealsResponse response) {
                    // Scans every deal. If several are promoted, the last one in the list is kept.
                    List<PackageDeal> package_deals = response != null ? response.getPackageDeals() : null;
                    if (package_deals == null) {
                        return;
                    }
                    for (PackageDeal package_deal : package_deals) {
                        if (package_deal.isPromotedPackageDeal()) {
                            mPromotedPackageDeal = package_deal;
                        }
                    }
                }

                @Override
                public void onError(Request<PackageDealsResponse> request, Exception exception) {
                    Log.e("garsavex", "Get package deals request failed", exception);
                }

                @Override
                public void onStart(Request<PackageDealsResponse> request) {
                }

                @Override
                public void onCancel(Request<PackageDealsResponse> request) {
                }
            };

    /**
     * Reload guide list from server.
     */
    public void refreshGuideList() {
        // Only ONLINE and SYNC count as connected; any other status shows the offline alert and
        // makes no request.
        NetworkManagerInterface.Status internetStatus = NetworkManager.getInstance(getActivity()).getStatus(getActivity());

        if ((internetStatus != NetworkManagerInterface.Status.ONLINE)
                && (internetStatus != NetworkManagerInterface.Status.SYNC)) {
            showOfflineAlert();
        }
        else {
            mEmptyListTextContainer.setVisibility(View.VISIBLE);

            // Extend reaction time for HTTP connection
            getNetworkManager().setTimeoutDivider(
                    getResources().getInteger(R.integer.network_socket_timeout_guide_grid_download_divider));

            // Builds the guide search for the current language; the listener handles every
            // outcome.
            SearchGuideRequest searchGuideRequest = new SearchGuideRequest(getApplicationContext(), getLanguage(), null);

            // While waiting, the grid and the reload container are hidden and only the loading
            // indicator shows.
            showLoading(true, View.GONE);
            getAsync(searchGuideRequest, mGuideResponseListener);
        }
    }

    /**
     * Switches between the loading indicator and the grid. Hiding the indicator also dismisses the
     * wait dialog. buttonVisibility is applied to the empty-list container in both cases.
     */
    private void showLoading(boolean show, int buttonVisibility) {
        if (show) {
            mContentView.findViewById(R.id.AbstractGridActivity__Loading).setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.AbstractGridActivity__GridView).setVisibility(View.GONE);
        }
        else {
            mContentView.findViewById(R.id.AbstractGridActivity__Loading).setVisibility(View.GONE);
            mContentView.findViewById(R.id.AbstractGridActivity__GridView).setVisibility(View.VISIBLE);

            safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
        }

        mEmptyListTextContainer.setVisibility(buttonVisibility);

    }

    /**
     * Load guide grid from given descriptors.
     */
    private void displayList() {
        // Hide the empty-list container, as a list is about to be painted
        if ((mGuides != null) && (mGuides.size() > 0) && (mEmptyListTextContainer != null)) {
            mEmptyListTextContainer.setVisibility(View.GONE);
        }

        // The adapter gets mGuides as it is, null included, together with the count used as the
        // unfiltered total.
        GuideGridAdapter adapter = prepareListAdapter(GuideGridAdapter.class);

        adapter.setDataSource(mGuides);
        adapter.setLayoutInflater(getLayoutInflater());

        mUnfilteredCount = (mGuides != null ? mGuides.size() : 0);
        adapter.setUnfilteredCount(mUnfilteredCount);

        setAdapter(adapter);

    }

    /**
     * Open the guide if it is already stored, otherwise start its purchase.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Restore the promoted package deal
        mPromotedPackageDeal = deserializePromotedPackageDeal();

        // The clicked item is cast to Guide. If the local database has the guide with a purchase
        // state, it opens in the cover-flow view; otherwise a purchase starts. A database failure
        // is only logged and the click does nothing.
        Guide guide = (Guide) getCollectionView().getAdapter().getItem(position);
        try {
            DatabaseManager databaseManager = DatabaseManager.connectedInstance(getActivity(), null);

            Guide databaseGuide = databaseManager.getGuide(guide);

            if ((databaseGuide != null) && (databaseGuide.getPurchaseState() != null)) {
                startActivity(ActivityHelper.createCoverflowIntent(this, databaseGuide));
            }
            else {
                startPurchase(guide, false, true);
            }
        }
        catch (Exception ex) {
            Log.e("garsavex", "Could not open guide", ex);
        }
    }

    /**
     * Set your graphical objects in this method.
     */
    private void decorateWidgets() {
        EditText edittext = (EditText) findViewById(R.id.WidgetSearchField_text);
        edittext.setHint(R.string.view_search_hint);

        mEmptyListTextContainer = (ViewGroup) findViewById(R.id.AbstractGridActivity__EmptyContainer);

        mReloadButton = (Button) mEmptyListTextContainer.findViewById(R.id.AbstractGridActivity__ButtonReload);

        // The reload button reports to this fragment's onClick, which handles its id.
        mReloadButton.setOnClickListener(this);
    }

    /**
     * Refresh product view after purchase of the guide
     */
    @Override
    public void refreshAfterPurchase(int type) {
        Log.d("garsavex", "invalidating/refreshing guide list");
        // Only redraws the grid cells; the purchase type is not used.
        mCollectionView.invalidateViews();
    }

    @Override
    public boolean onSearchRequested() {
        if (getResources().getBoolean(R.bool.enable_search_bar_on_all_guides_screen)) {
            toggleSearchControls();
        }
        // Always returns true, so the search key is consumed even when the search bar is turned
        // off.
        return true;
    }

    @Override
    protected void onListItemClick(int position) {

    }

    @Override
    public void onClick(View v) {
        Log.d("garsavex", "View ID: " + v.getId());
        // An empty list is reset to null so that doResume fetches again instead of repainting
        // nothing. For example, if the server returned no guides, mGuides is empty, becomes null,
        // and doResume then calls refreshGuideList.
        if (v.getId() == R.id.AbstractGridActivity__ButtonReload) {
            getNetworkManager().isActiveNetworkConnected();
            if ((mGuides != null) && mGuides.isEmpty()) {
                mGuides = null;
            }
            doResume();
        }
        else {
            super.onClick(v);
        }
    }

    @Override
    public void addUsesLeftNotifications(final ArrayList<String> notifications) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A non-empty list replaces all bubbles in the container, one bubble per string.
                // For null or empty input the container is cleared and hidden only when it exists
                // and the status is ONLINE; in any other status the earlier notifications stay
                // visible.
                if ((notifications != null) && !notifications.isEmpty()) {
                    if (mUsesLeftNotificationContainer == null) {
                        mUsesLeftNotificationContainer =
                                (LinearLayout) inflate(getLayoutInflater(),
                                        R.layout.uses_left_notifications_container,
                                        null);
                        getGridViewHeaderContainer().addView(mUsesLeftNotificationContainer);
                    }
                    mUsesLeftNotificationContainer.removeAllViews();
                    mUsesLeftNotificationContainer.setVisibility(View.VISIBLE);
                    for (String notificationText : notifications) {
                        View notificationBubble =
                                getLayoutInflater().inflate(R.layout.uses_left_notification_bubble, null);

                        TextView notificationTextView =
                                (TextView) notificationBubble.findViewById(R.id.UsesLeftNotification_Message);

                        notificationTextView.setText(notificationText);

                        mUsesLeftNotificationContainer.addView(notificationBubble);
                    }
                }
                else if ((mUsesLeftNotificationContainer != null)
                        && (getNetworkManager().getStatus(getActivity()) == NetworkManagerInterface.Status.ONLINE)) {
                    mUsesLeftNotificationContainer.removeAllViews();
                    mUsesLeftNotificationContainer.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Does nothing unless package deals are enabled; the result only updates mPromotedPackageDeal.
     */
    private void refreshPackageDeals() {
        if (mPackageDealsEnabled) {
            PackageDealsRequest package_deals_request =
                    new PackageDealsRequest(getApplicationContext(), getLanguage(), null);

            getAsync(package_deals_request, mPackageDealResponseListener);
        }
    }

    /**
     * Thread to prefetch more photos while the list has already been displayed.
     */
    private class ListPhotoDownloadThread extends Thread {

        /**
         * Size of the first photo batch, fetched before the grid is painted.
         */
        public static final int PHOTOS_TO_PREFETCH = 15;

        /**
         * Run thread for downloading other photos in background.
         */
        @Override
        public void run() {
            // The same iterator is passed to both fetchBulk calls, so the second call continues
            // where the first stopped. With 40 guides, photos 1 to 15 are fetched, the grid is
            // painted, and then photos 16 to 40 are fetched.
            Iterator<TransientGuide> iterator = mGuides.iterator();

            fetchBulk(iterator, PHOTOS_TO_PREFETCH);

            // The grid is painted on the UI thread after the first batch, so the top cells can
            // show cached images.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    displayList();
                    if (mPackageDealsEnabled) {
                        refreshPackageDeals();
                        fetchUsesLeft();
                    }
                    showLoading(false, View.GONE);
                }
            });

            fetchBulk(iterator, Integer.MAX_VALUE);
        }

        /**
         * Fetches at most n photos from the iterator. Any exception ends the rest of this batch
         * and is logged; with Integer.MAX_VALUE the call runs until the iterator is exhausted.
         */
        private void fetchBulk(Iterator<? extends Guide> iterator, int n) {
            int counter = 0;
            try {
                while (iterator.hasNext() && (counter < n)) {
                    counter++;
                    Guide guide = iterator.next();
                    getPhotoManager().fetch(getApplicationContext(),
                            guide.getLocationId(),
                            GuideGridAdapter.GUIDE_GRID_IMAGE_FORMAT);
                }
            }
            catch (Exception ex) {
                Log.e("garsavex", "could not download all guide photos", ex);
            }
        }
    }
}
