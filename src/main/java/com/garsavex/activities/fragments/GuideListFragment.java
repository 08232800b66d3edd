/*
 * Shows the user's guides as a list inside a tab page and reloads it on resume and whenever the
 * page is shown. onCreateView hides the navigation and title bars and calls decorateView, which
 * sets the title text, builds a new adapter through initAdapter (which fills it through
 * refreshGuideList) and inflates an add-guides button at the bottom. refreshGuideList reloads
 * guides from DataController, stores the count without section headers as the unfiltered count,
 * toggles an empty-list message, reapplies the search text and hides the search controls for short
 * lists. Item taps open a coverflow screen, and the upgrade views open data management for the
 * guide in their tag.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsavex.DataController;
import com.garsavex.adapters.GuideListAdapter;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.TitleBarDecoration;

public class GuideListFragment extends AbstractListFragment<Guide> implements TabsAdapter.PageFragmentSelectedListener {

    /**
     * Guide count, without section headers, below which the search controls are hidden: with 4
     * guides they are hidden, with 5 they are shown.
     */
    public final static int SEARCH_CONTROL_THRESHOLD = 5;

    /**
     * Empty-message layout, inflated at most once per view into the list's empty-message
     * container; null means it has not been added yet.
     */
    private View mEmptyListView;

    @Override
    public View onCreateView(LayoutInflater v, ViewGroup vg, Bundle b) {
        super.onCreateView(v, vg, b);
        // the empty view of an earlier view is not in this one
        mEmptyListView = null;
        getListView().setContentDescription("GuideListFragment_ListView");
        hideNavigationBar(true);
        hideTitleBar(true);
        decorateView();
        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null,
                null);
    }

    @Override
    public void onResume() {
        Log.i("garsavex", "GuideListFragment - onResume");
        // Skipped while initAdapter has not yet created an adapter.
        if (mAdapter != null) {
            Log.d("garsavex", "DDEBUG: refreshing guide list");
            if (mAdapter != null && mAdapter.getCount() >= 0) {
                refreshGuideList();
            }
        }
        super.onResume();
    }

    private Button getAddGuidesButton() {
        // The button is within the LowerExtraLayer
        return (Button) getLowerExtraContainer().findViewById(R.id.AddNewGuides_button);
    }

    /**
     * Each call replaces mAdapter with a new GuideListAdapter and fills it at once, so every
     * decoration discards the previous adapter.
     */
    protected void initAdapter() {
        mAdapter = prepareListAdapter(GuideListAdapter.class);
        refreshGuideList();
    }

    private boolean decorateView() {
        TitleBarDecoration item = getNavigationbarItem();

        // Decorate title bar
        item.setUpperText(getString(R.string.tabbar_name_myguides_tag));
        item.setLowerText(getString(R.string.tabbar_name_myguides));
        decorateTitleBar(item);

        // Decorate adapter
        initAdapter();
        ((GuideListAdapter) mAdapter).setIsDownloadedList(false);

        // Must follow initAdapter so the list gets the adapter just built rather than one from an
        // earlier decoration.
        setAdapter(mAdapter);

        // Decorate bottom of the page; cleared first, since this runs again after each purchase.
        hideLowerExtraContainer(false);
        // Without this, each purchase refresh would stack another add-guides button in the
        // container.
        getLowerExtraContainer().removeAllViews();
        getLayoutInflater().inflate(R.layout.guides_bottom_button_add_new,
                getLowerExtraContainer(), true);
        // The listener is this fragment, so taps arrive in onClick under the AddNewGuides_button
        // id.
        Button addButton = getAddGuidesButton();
        if (addButton != null) {
            addButton.setOnClickListener(this);
        }
        return true;
    }

    @Override
    public void setNumberOfDisplayedItems() {};

    @Override
    protected void onListItemClick(int pos) {
        try {
            GuideListAdapter<Guide> myAdapter = (GuideListAdapter<Guide>) getAdapter();
            // getItemPosition maps the list position to an item index past section headers; a
            // header position ends in the catch below and only logs.
            Guide guide = myAdapter.getItem(myAdapter.getItemPosition(pos));
            Intent i = ActivityHelper.createCoverflowIntent(this, guide);
            startActivity(i);
        } catch (GuideListAdapter.SectionHeaderClickedException e) {
            // should not occur here... but never mind if it does;)
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.AddNewGuides_button) {
            ViewHelper.showMainActivity(getActivity(), "SearchGuides");
        } else if (view.getId() == R.id.ServerSideChapterContentView__RightCenterContainer
                || view.getId() == R.id.GuideListItemView__UpgradeButton) {
            // The guide comes from the tag of the tapped view; an untagged view does nothing.
            Guide guide = (Guide) view.getTag();
            if (guide != null) {
                Intent i = ActivityHelper.createDataManagementIntent(getActivity(), guide,
                        guide.getName());
                startActivity(i);
            }
        } else
            super.onClick(view);
    }

    @Override
    public void refreshAfterPurchase(int message) {
        // update list
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because decorateView touches views; it rebuilds the title,
                // adapter and bottom button.
                decorateView();
            }
        });
    }

    public void refreshGuideList() {
        // The adapter is notified before the unfiltered count is read, so the count reflects the
        // new guides.
        mAdapter.setDataSource(DataController.getInstance().getGuides(this, null));
        mAdapter.notifyDataSetChanged();
        mAdapter.setUnfilteredCount(((GuideListAdapter<Guide>) mAdapter)
                .getCountWithoutSectionHeaders());

        // The empty message is keyed to the unfiltered count, so a search that matches nothing
        // does not show it.
        if (mAdapter.getUnfilteredCount() == 0) {
            if (mEmptyListView == null) {
                mEmptyListView =
                        (LinearLayout) inflate(getInflater(), R.layout.my_guides_empty, null);
                RelativeLayout container =
                        (RelativeLayout) mContentView
                                .findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer);
                container.addView(mEmptyListView);
            }
            // Set once; later empty refreshes keep the existing empty view.
            if (getListView().getEmptyView() == null) {
                getListView().setEmptyView(
                        mContentView.findViewById(R.id.MyGuides__ListEmptyMessageContainer));
            }
        } else {
            // Cleared when guides exist so the empty message cannot appear when only the filter
            // leaves the list empty.
            if (getListView().getEmptyView() != null) {
                getListView().setEmptyView(null);
            }
        }

        // Reapplied after every reload so the current search text still limits the new data.
        mAdapter.filter(getSearchField().getText().toString());

        manageSearchBarVisiblity();
    }

    @Override
    public void onPageShown() {
        // Refreshes each time this tab page becomes visible.
        if (mAdapter != null && mAdapter.getCount() >= 0) {
            refreshGuideList();
        }
    }

    @Override
    public void onPageBackground() {
        // No implementation
    }

    private void manageSearchBarVisiblity() {
        if (mAdapter.getUnfilteredCount() < SEARCH_CONTROL_THRESHOLD)
            hideSearchControls(true);
        else
            hideSearchControls(false);
    }

}
