/*
 * Lets the user edit one day plan's POIs in a TouchInterceptor list backed by a
 * DayPlannerDayAdapter, which handles dragging, dropping, removing and delete clicks. Bottom
 * buttons open the POI picker to add items, or reorder the list by a tour that starts at the
 * current position or at a chosen POI. Deletes are confirmed first, then removed through the
 * adapter and the list refreshed. mStartedWithEmptyPoiList is set once at creation and checked
 * when leaving, so that a list which was empty and now has items leads on to the day view.
 */
package com.garsavex.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.adapters.DayPlannerDayAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ClickAction;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.List;

public class DayPlannerDayEditFragment extends DayPlannerDayFragment {

	public static final String INTENT_KEY_GUIDE = "DayPlannerDayEditFragment_Guide";
	public static final String INTENT_KEY_POI_LIST = "DayPlannerDayEditFragment_PoiList";

	public static final int TOUR_CALCULATION_THRESHOLD = 2;
		
	private ViewGroup mTourCalculationContainer = null;
	
	/**
	 * This flag is only set in doOnCreateView and only read in doFinish.
	 */
	private boolean mStartedWithEmptyPoiList = false;

	@Override
	protected View doOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setMainContentView(R.layout.day_planner_edit_layout);
		
		mGuide = (Guide)this.getArguments().getSerializable(INTENT_KEY_GUIDE);		
		mPoiList = (PoiList)this.getArguments().getSerializable(INTENT_KEY_POI_LIST);

		mDayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
		
		// The stored items are counted once here, before the user can add anything on this screen.
		if (mDayPlannerManager.getPoiListItems(mPoiList.getPoiListId()).size() == 0) {
			mStartedWithEmptyPoiList  = true;
		}
		
		hideNavigationBar(false);
		setupTitleBar(getString(R.string.common_done));
		hideLowerExtraContainer(false);
		hideSearchControls(true);
		
		// setupLowerExtraContainer creates mLowerButtonContainer, which showOrHideRouteButton
		// reads, so it has to run before the list data is displayed.
		setupLowerExtraContainer();
		hideUpperExtraContainer(false);	
		
		mDayListView = (TouchInterceptor)findViewById(R.id.AbstractListActivity__ListView);
		
		return mContentView;
	}

	@Override
	protected void doOnDestroy() {
		
	}
	
	@Override
	public boolean onBackPressed() {
		// Back is consumed here, because doFinish decides whether to open the day view before
		// finishing.
		doFinish();
		return true;
	}

	private void doFinish() {
		// in case the list was empty when we started and now has items, we navigate on to the day view screen
		if (mStartedWithEmptyPoiList && (mDayPlannerManager.getPoiListItems(mPoiList.getPoiListId()).size() != 0)) {
			Intent intent = ActivityHelper.createDayPlannerDayActivityIntent(getApplicationContext(), mGuide, mPoiList);
			startActivity(intent);
		}
		
		finish();
	}
	
	@Override
	protected void displayData() {	
		DayPlannerDayAdapter adapter = prepareListAdapter(DayPlannerDayAdapter.class);
		adapter.setIsShowingVotes(false);
		
		List<? extends ServerSideChapter> poiItemList = null;
		try {
			// If retrieval fails, the method returns before any adapter or list setup, so the list
			// and the buttons stay as they were.
			poiItemList = ((ResultSet)mDayPlannerManager.getPoiListItems(mPoiList.getPoiListId())).retrieveAll();
		} catch (OrMapperException e) {
			e.printStackTrace();
			return;
		}

		adapter.setOnClickListener(this);
		adapter.setDataSource(poiItemList);
		adapter.setLayoutInflater(getLayoutInflater());
		adapter.setPoiList(mPoiList);
		adapter.setListView(mDayListView);
		adapter.setListItemEditable(true);
		setAdapter(adapter);
		mDayListView.setAdapter(adapter);
		
		// assign the interceptors and setup listview parameters
		((TouchInterceptor)mDayListView).setDropListener(adapter);
		((TouchInterceptor)mDayListView).setRemoveListener(adapter);
		((TouchInterceptor)mDayListView).setDragListener(adapter);
		((TouchInterceptor)mDayListView).setOnItemClickListener(this);
		
		// show or hide calculate tour button and done button, depending on the situation
		showOrHideRouteButton(poiItemList.size());
		showOrHideDoneButton(poiItemList.size());
		
		// The 0 passed here is ignored, because the override below always uses day_planner_empty.
		handleEmptyList(poiItemList, 0);
	}
	
	@Override
	protected void handleEmptyList(List list, int emptyListLayoutResId) {
		// The empty layout is always day_planner_empty. Its title is then filled in with the
		// guide's name.
		super.handleEmptyList(list, R.layout.day_planner_empty);		

		TextView emptyTitle = (TextView)findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer).findViewById(R.id.DayPlanner__EmptyTitle);		
		emptyTitle.setText(getString(R.string.day_planner_empty_title, mGuide.getName()));
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Log.e("garsavex","DDEBUG: on edit item clicked");
		super.onListItemClick(position);
	}
	
	@Override
	public void onClick(View v) {
		// Delete buttons carry a ClickAction whose object is the item position as an Integer. This
		// is checked before any view id.
		if (v.getTag() instanceof ClickAction) {
			ClickAction clickAction = (ClickAction)v.getTag();
			if (clickAction.getAction() == ClickAction.Action.DELETE_POI_ITEM) {
				deleteItemClicked((Integer)clickAction.getObject());
				return;
			}
		}

		if (v.getId() == R.id.SSCList__LowerButtonAddPoi) {
			Intent intent = ActivityHelper.createDayPlannerSSCActivityIntent(getApplicationContext(), mGuide, mPoiList);
			startActivity(intent);
			return;
		} else if (v.getId() == R.id.SSCList__LowerButtonShowRoute) {
			// Unlike the add and done branches, this one does not return, so super.onClick still
			// runs after the dialog is shown.
			showTourCalculationDialog();
		} else if (v.getId() == R.id.AbstractActivity__TitleBar_Button) {
			doFinish();
			return;
		} 
		super.onClick(v);
	}

	private void showTourCalculationDialog(){
		// Entry 0 is the current position, so a POI at dialog index i is data source index i-1.
		List<CharSequence> items = new ArrayList<CharSequence>();
		items.add(getString(R.string.common_current_position));
		
		for (ServerSideChapter ssc : getAdapter().getDataSource()) {
			items.add(ssc.getTitle());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.day_planner_calculate_tour));
		builder.setItems(CharSequence[].class.cast(items.toArray(new CharSequence[0])), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0) {
		    		reorderListFromCurrentLocation();
		    	} else {
		    		reorderListFromLocation((ServerSideChapter)getAdapter().getDataSource().get(item-1));
		    	}
		    }
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void reorderListFromLocation(ServerSideChapter currentLocation) {
		List<? extends ServerSideChapter> locations = getAdapter().getDataSource();
		// locations is the adapter's own data source. It is emptied by this loop and then replaced
		// by newList.
		locations.remove(currentLocation);
		
		List<ServerSideChapter> newList = new ArrayList<ServerSideChapter>();
		newList.add(currentLocation);
		// Each next item is chosen by calculateNextPOI from the remaining items, relative to the
		// last one placed. For A, B, C starting at B, newList is [B, x, y], where x =
		// calculateNextPOI(B, [A, C]) and y is the item left over.
		while (locations.size() != 0) {
			ServerSideChapter nextLocation = (ServerSideChapter)LocationManager.calculateNextPOI(currentLocation, locations);
			locations.remove(nextLocation);
			newList.add(nextLocation);
			currentLocation = nextLocation;
		}
		
		getAdapter().setDataSource(newList);
		// updateData receives the new order together with mPoiList before the view is notified.
		getAdapter().updateData(getActivity(), mPoiList);
		getAdapter().notifyDataSetChanged();
		
		Log.i("garsavex", "reoder done");
	}
	
	private void reorderListFromCurrentLocation() {
		Location currentLocation = DataController.getInstance().getLocationManager().getLastKnownLocation(getActivity());
		// Without a known location, only the location dialog is shown and no reordering happens;
		// the user has to start the tour calculation again.
		if (currentLocation == null) {
        	// in case we don't have a location, we show the location accessing dialog in order to allow to retrieve one
        	new LocationRequiredDialog(DataController.getInstance().getLocationManager(), getActivity(), null).checkLocationAvailibility(true, false, null);
        	return;
		} 
		
		// The device position only picks the first POI. The rest of the order then continues from
		// that POI, and the position itself never enters the list.
		ServerSideChapter nextPoi = (ServerSideChapter)LocationManager.calculateNextPOI(currentLocation, getAdapter().getDataSource());
		reorderListFromLocation(nextPoi);
	}

    /**
     * removes an item from the given poilist, also propagates changes to the database and refreshes the view.
     * @param position
     */
    private void deleteItemClicked(final int position) {
        ViewHelper.showQuestion(null, getText(R.string.day_planner_delete_poi_warning).toString(), getText(R.string.dialog_ok).toString(), getText(R.string.dialog_no).toString(),
        		new DialogInterface.OnClickListener() {
        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// position comes from the tapped item's ClickAction tag and is captured for
					// this confirmation.
					getAdapter().removePoiItem(getApplicationContext(), mPoiList, position, mGuide);
			        
	        		getCollectionView().invalidate();
	        		Toast toast = Toast.makeText(getApplicationContext(), R.string.day_planner_delete_poi_confirmation, Toast.LENGTH_SHORT);
	        		toast.show();
	        		
	        		// adjust counts
	        		getAdapter().setUnfilteredCount(getAdapter().getCount());
	        		setNumberOfDisplayedItems();
	        		
	        		refreshList();
				} 
			}
		}, getActivity());
    }
    
    @Override
    protected void refreshList() {
    	super.refreshList();
    	
    	// Only the route button is updated here; the done button keeps the visibility it got in
    	// displayData.
    	if (mAdapter != null) {
			showOrHideRouteButton(mAdapter.getCount());
    	}
    	handleEmptyList(mAdapter.getDataSource(), 0);
    }
	
	private void showOrHideRouteButton(int itemCount) {
		// A route needs at least two items, so it is hidden for 0 or 1.
		ViewHelper.setVisibility(mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonShowRoute), itemCount > 1);
	}
	
	private void showOrHideDoneButton(int itemCount) {	
		// The done button shows once the list has at least one item.
		ViewHelper.setVisibility(getTitleBarButton(), itemCount >= 1);
	}
	
	protected void setupLowerExtraContainer() {
		LinearLayout container = (LinearLayout)getLowerExtraContainer();
		// Existing children are cleared first so that repeated calls do not stack copies of the
		// bottom buttons.
		container.removeAllViews();
		container.removeAllViewsInLayout();
		container.setOrientation(LinearLayout.VERTICAL);
		
		mLowerButtonContainer = inflate(getLayoutInflater(), R.layout.day_planner_bottom_buttons, container);
		mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAddPoi).setOnClickListener(this);
		mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonShowRoute).setOnClickListener(this);
				
		container.setVisibility(View.VISIBLE);
	}
}
