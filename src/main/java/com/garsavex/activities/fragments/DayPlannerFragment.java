/*
 * Lists the planner days for the guide. Tapping a day opens its editor when it has no POIs, or its
 * day view otherwise. The days are reloaded from DayPlannerManager on each onResume and handed to
 * a new read-only DayPlannerAdapter. An empty result shows the day_planner_empty layout.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.adapters.DayPlannerAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

public class DayPlannerFragment extends AbstractListFragment<PoiList> {
    public static final String INTENT_KEY_GUIDE = "DayPlannerFragment_Guide";
    private static final int SEARCH_CONTROL_THRESHOLD = 0;
    private Guide mGuide;
    protected List<PoiList> mPoiList = null;
    DayPlannerManager mDayPlannerManager = null;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflator, viewGroup, bundle);
        mGuide = (Guide) getArguments().getSerializable(INTENT_KEY_GUIDE);
        hideNavigationBar(false);
        decorateView();
        hideTitleBar(false);
        mDayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
    	hideLowerExtraContainer(false);
        hideSearchControls(true);
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up days that the edit screens added, removed or filled.
        mPoiList = mDayPlannerManager.getPoiLists();
        displayData(mPoiList);
    }

    private boolean decorateView() {
    	return true;
    }

    protected void displayData(final List<? extends PoiList> pois) {
        DayPlannerAdapter adapter = prepareListAdapter(DayPlannerAdapter.class);
        adapter.setOnClickListener(this);
        adapter.setDataSource(pois);
        adapter.setLayoutInflater(getLayoutInflater());
        adapter.setListView(getCollectionView());
        adapter.setListItemEditable(false);
        setAdapter(adapter);
        handleEmptyList(pois, R.layout.day_planner_empty);
    }

    @Override
    protected void onListItemClick(int position) {
        // mAdapter is the adapter installed by displayData, so position indexes the days loaded in
        // the last onResume.
        PoiList clickedPoiList = mAdapter.getItem(position);
        List<? extends ServerSideChapter> poiListItems = null;
        try {
            poiListItems = ((ResultSet<ServerSideChapter>) mDayPlannerManager.getPoiListItems(clickedPoiList.getPoiListId())).retrieveAll();
        } catch (OrMapperException e) {
            e.printStackTrace();
            // A load failure is printed and the tap does nothing.
            return;
        }
        if (poiListItems.isEmpty()) { // empty list -> Edit day
            startActivity(ActivityHelper.createDayPlannerDayEditActivityIntent(getActivity(), mGuide, clickedPoiList));
        } else {
            startActivity(ActivityHelper.createDayPlannerDayActivityIntent(getActivity(), mGuide, clickedPoiList));
        }

    }

    @Override
    public void refreshAfterPurchase(int columnType) {
    }
}
