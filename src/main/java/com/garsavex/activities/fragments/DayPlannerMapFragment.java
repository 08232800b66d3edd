/*
 * Shows one planner day's POIs on the map. A navigation bar steps to the previous or next day, and
 * its middle button goes back to the day's list view. initData takes the day id from the intent
 * and loads all days plus the day's POIs, which are held as the children of a holder chapter in
 * mParentChapter. refresh(true) reloads those POIs for a new mPoiList, has the base map reload and
 * updates the bar, while refresh(false) does nothing.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DayPlannerFilterBarHelper;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

public class DayPlannerMapFragment extends MapFragment {

	public static final String KEY_POI_LIST_ID = "poi_list_id";
    private List<PoiList> mDayList;
    private View mFilterBar = null;
    private PoiList mPoiList = null;
    private List<ServerSideChapter> mPoiListItems = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the flag false this call skips all work; the first data load comes from initData.
        refresh(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The day-navigation bar above the map; its buttons come to onClick.
        mFilterBar = inflate(getLayoutInflater(), R.layout.day_planner_navigation_bar, getUpperExtraContainer());
        mFilterBar.findViewById(R.id.day_planner_navigation_bar_button_left).setOnClickListener(this);
        mFilterBar.findViewById(R.id.day_planner_navigation_bar_button_middle).setOnClickListener(this);
        mFilterBar.findViewById(R.id.day_planner_navigation_bar_button_right).setOnClickListener(this);
        hideUpperExtraContainer(false);
        // Uses whatever initData has loaded into mDayList and mPoiList at this point.
        DayPlannerFilterBarHelper.updateFilterButtons(getActivity(), mFilterBar, mDayList, mPoiList);
        return view;
    }

    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.day_planner_navigation_bar_button_left) {
    		filterBarLeftButtonClicked();
    	} else if (v.getId() == R.id.day_planner_navigation_bar_button_middle) {
    		Intent intent = ActivityHelper.createDayPlannerDayActivityIntent(
    				getApplicationContext(), 
    				DataController.getInstance().getCurrentGuide(), 
    				mPoiList);
    		startActivity(intent);
    		finish();
    	} else if (v.getId() == R.id.day_planner_navigation_bar_button_right) {
    		filterBarRightButtonClicked();
    	}
    	
    	// The base class also gets every click, including the navigation buttons.
    	super.onClick(v);
    }


    @Override
    public void initData(Intent intent) {
        mDayList = new DayPlannerManager(getApplicationContext()).getPoiLists();
        // Without the extra the id is 0.
        int poiListId = intent.getIntExtra(KEY_POI_LIST_ID, 0);
        loadDataForPoiList(poiListId);
    }

    private void loadDataForPoiList(int poiListId) {
        DayPlannerManager plannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
        // The base map draws from mParentChapter, so replacing it here decides which POIs a later
        // reloadData shows.
        mParentChapter =  plannerManager.getSSCHolderForPoiList(poiListId);
        try {
            mPoiListItems = (List<ServerSideChapter>) mParentChapter.getChildChapters();
        } catch (OrMapperException e) {
            // If reading the children fails, mPoiListItems keeps its previous value.
            e.printStackTrace();
        }
        mPoiList = plannerManager.getPoiList(poiListId);
    }

    protected void filterBarRightButtonClicked() {
        int index = DayPlannerFilterBarHelper.getIndexInList(mDayList, mPoiList);
        int nextIndex = index + 1;
        // Past the last day, for example index 2 of 3 gives 3 >= 3, the planner edit screen opens
        // with its flag true and the map closes.
        if (nextIndex >= mDayList.size()) {
        	Intent intent = ActivityHelper.createDayPlannerEditActivityIntent(
        			getApplicationContext(), mGuide, true);
        	startActivity(intent);
        	finish();
        } else {
            mPoiList = mDayList.get(nextIndex);
            refresh(true);
        }
    }

    private void filterBarLeftButtonClicked() {
        int index = DayPlannerFilterBarHelper.getIndexInList(mDayList, mPoiList);
        int nextIndex = index -1;
        if (nextIndex >= 0) {
            mPoiList = mDayList.get(nextIndex);
            refresh(true);
        }
    }

    private void refresh(boolean tellMapFragmentToReloadData) {
        if (tellMapFragmentToReloadData) {
            // The data for the new day must load before reloadData, so the map reads the new
            // holder chapter.
            loadDataForPoiList(mPoiList.getPoiListId());
            reloadData();
            DayPlannerFilterBarHelper.updateFilterButtons(getActivity(), mFilterBar, mDayList, mPoiList);
        }
    }

}
