/*
 * Shows the POIs of one planner day as a list. It has left and right arrows to step between days,
 * a title-bar button that opens the day editor, and lower buttons for the list, map and
 * augmented-reality views. The guide and the day come from the fragment arguments; when no day is
 * passed, DayPlannerHelper picks one, and a day with no items sends the user straight to the
 * editor. onResume reloads all days from the DayPlannerManager and calls displayData, which
 * rebuilds the adapter for the current mPoiList and runs again whenever an arrow changes that day.
 * The manager is flagged active in doOnCreateView and inactive on back press or destroy.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.adapters.DayPlannerDayAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ClickAction;
import com.garsavex.helpers.DayPlannerFilterBarHelper;
import com.garsavex.helpers.DayPlannerHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

public class DayPlannerDayFragment extends AbstractListFragment {
    public static final String INTENT_KEY_GUIDE = "DayPlannerFragment_Guide";
    public static final String INTENT_KEY_POI_LIST = "DayPlannerFragment_PoiList";
    /**
     * All days in manager order, reloaded on each onResume. The arrows look up the neighbours of
     * mPoiList in this list.
     */
    protected List<PoiList> mDayList;

    protected int mInitialLocationId = 0;
    /**
     * The day being shown. The navigation arrows and onNewIntent replace it, and displayData
     * always reads it afresh.
     */
    protected PoiList mPoiList = null;
    protected DayPlannerManager mDayPlannerManager = null;
    protected ListView mDayListView;
    protected Guide mGuide;
    protected View mLowerButtonContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflator, viewGroup, bundle);
        return doOnCreateView(inflator, viewGroup, bundle);
    }

    /**
     * Needs a Guide under INTENT_KEY_GUIDE in the arguments, since setupTitleBar reads its name.
     * The PoiList argument may be absent.
     */
    protected View doOnCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle bundle) {
        mGuide = (Guide) getArguments().getSerializable(INTENT_KEY_GUIDE);
        mPoiList = (PoiList) getArguments().getSerializable(INTENT_KEY_POI_LIST);
        mDayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
        // Pairs with setActive(false) in doOnDestroy and onBackPressed.
        mDayPlannerManager.setActive(true);

        if (mPoiList == null) {
            // A day is still needed when none was passed, because every later step keys off
            // mPoiList.getPoiListId().
            mPoiList = DayPlannerHelper.initPoiList(mDayPlannerManager, mGuide);
        }

        // navigation bar
        setNavbarIconSelected(getDayPlannerButton().findViewById(R.id.NavigationBar__DayPlannerButtonView), true);
        // Runs before the rest of the setup, so an empty day opens its editor on top of this
        // screen while this view is still built underneath.
        startEditModeIfPoiListEmpty();

        hideNavigationBar(false);
        setupTitleBar(getString(R.string.common_edit));
        setupLowerExtraContainer();
        hideLowerExtraContainer(false);

        hideSearchControls(true);

        mDayListView = (ListView) findViewById(R.id.AbstractListActivity__ListView);

        // The day-navigation bar above the list; its left and right buttons come to onClick.
        View navigationBar = inflate(getLayoutInflater(), R.layout.day_planner_navigation_bar, (ViewGroup) findViewById(R.id.SSCList__FilterBarContainer));
        navigationBar.findViewById(R.id.day_planner_navigation_bar_button_left).setOnClickListener(this);
        navigationBar.findViewById(R.id.day_planner_navigation_bar_button_right).setOnClickListener(this);

        return mContentView;
    }

    private void startEditModeIfPoiListEmpty() {
        try {
			// A count of zero opens the day editor for this guide and day. Any exception here, a
			// null mPoiList included, is only printed, and the screen carries on.
			if (mDayPlannerManager.getPoiListItemCount(mPoiList.getPoiListId()) == 0) {
	        	Intent intent = ActivityHelper.createDayPlannerDayEditActivityIntent(getActivity(), mGuide, mPoiList);
	        	startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The button gets the given label and reports to onClick, where its id opens the day editor.
	 * The two text lines show the planner title and the guide name.
	 */
	protected void setupTitleBar(String str) {
        hideTitleBar(false);
        Button titleBarButton = getTitleBarButton();
        titleBarButton.setText(str);
        titleBarButton.setVisibility(View.VISIBLE);
        titleBarButton.setOnClickListener(this);

        getLowerTitleBarTextView().setText(getString(R.string.day_planner_title));
        getLowerTitleBarTextView().setVisibility(View.VISIBLE);
        getUpperTitleBarTextView().setText(mGuide.getName());
        getUpperTitleBarTextView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onNewIntent(Bundle bundle) {
        // Only a non-null day replaces the current one. Nothing is redrawn here; the new day shows
        // the next time displayData runs.
        PoiList mPoiList = (PoiList) bundle.getSerializable(INTENT_KEY_POI_LIST);
        if (mPoiList != null) {
            this.mPoiList = mPoiList;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets days added or removed in the edit screens show up in the
        // arrows.
        mDayList = mDayPlannerManager.getPoiLists();
        displayData();
    }

    @Override
    public void onDestroy() {
        doOnDestroy();
        super.onDestroy();
    }

    protected void doOnDestroy() {
        mDayPlannerManager.setActive(false);
    }


    @Override
    public boolean onBackPressed() {
        // Clears the active flag before finish(), as doOnDestroy does on the destroy path.
        mDayPlannerManager.setActive(false);
        finish();
        return true;
    }

    /**
     * Clears the container and inflates the list, map and AR buttons, all reporting to onClick.
     * The AR button is hidden when the enable_AR_viewer resource is false. The list button starts
     * selected because this screen is the list view.
     */
    private void setupLowerExtraContainer() {
        LinearLayout container = (LinearLayout) getLowerExtraContainer();
        container.removeAllViews();
        container.removeAllViewsInLayout();
        container.setOrientation(LinearLayout.VERTICAL);
        mLowerButtonContainer = inflate(getLayoutInflater(), R.layout.ssc_bottom_buttons, container);
        mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonList).setOnClickListener(this);
        mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonMap).setOnClickListener(this);
        if (getResources().getBoolean(R.bool.enable_AR_viewer)) {
            mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setOnClickListener(this);
        } else {
            mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setVisibility(View.GONE);
        }

        mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonList).setSelected(true);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new read-only adapter over the items of mPoiList. If loading fails, the method
     * returns and the earlier adapter stays in place. An empty day requests finish().
     */
    protected void displayData() {
        DayPlannerDayAdapter adapter = prepareListAdapter(DayPlannerDayAdapter.class);
        adapter.setIsShowingVotes(true);
        List<? extends ServerSideChapter> poiListItems = null;
        try {
            poiListItems = ((ResultSet<ServerSideChapter>) mDayPlannerManager.getPoiListItems(mPoiList.getPoiListId())).retrieveAll();
        } catch (OrMapperException e) {
            e.printStackTrace();
            return;
        }
        if (poiListItems.size() == 0) {
            finish();
        }
        adapter.setOnClickListener(this);
        adapter.setDataSource(poiListItems);
        adapter.setLayoutInflater(getLayoutInflater());
        adapter.setPoiList(mPoiList);
        adapter.setListView(mDayListView);
        adapter.setListItemEditable(false);
        setAdapter(adapter);
        mDayListView.setAdapter(adapter);
        handleEmptyList(poiListItems, R.layout.day_planner_empty);
        // Needs mDayList loaded first, which onResume does before calling here. That way the arrow
        // buttons match the position of mPoiList.
        DayPlannerFilterBarHelper.updateFilterButtons(getActivity(), findViewById(R.id.SSCList__FilterBarContainer), mDayList, mPoiList);
    }

    @Override
    protected void onListItemClick(int index) {
        // Wraps the whole day's items in a holder chapter tagged with the guide's id and language.
        // The POI screen gets the full day plus the tapped index and that item's location id.
        ServerSideChapter serverSideChapterHolder =  new ServerSideChapter();
        serverSideChapterHolder.setChildChapters((List<ServerSideChapter>) getAdapter().getDataSource());
        serverSideChapterHolder.setGuideId(mGuide.getLocationId());
        serverSideChapterHolder.setLanguage(mGuide.getLanguage());

        ServerSideChapter ssc = (ServerSideChapter) getAdapter().getDataSource().get(index);
        ViewHelper.showPoiActivity(getActivity(), mGuide, index, serverSideChapterHolder, ssc.getLocationId());
    }


    /**
     * Steps to the next day. With 3 days and the last one showing, index 2 gives 3 >= 3, so the
     * planner edit screen opens with its boolean flag true and this screen closes. Otherwise the
     * next day is shown in place.
     */
    protected void filterBarRightButtonClicked() {
        int index = DayPlannerFilterBarHelper.getIndexInList(mDayList, mPoiList);
        int nextIndex = index + 1;
        if (nextIndex >= mDayList.size()) {
            Intent intent = ActivityHelper.createDayPlannerEditActivityIntent(getApplicationContext(), mGuide, true);
            startActivity(intent);
            finish();
        } else {
            mPoiList = mDayList.get(nextIndex);
            displayData();
        }
    }

    /**
     * On the first day, index 0 gives -1 and nothing happens.
     */
    protected void filterBarLeftButtonClicked() {
        int index = DayPlannerFilterBarHelper.getIndexInList(mDayList, mPoiList);
        int nextIndex = index -1;
        if (nextIndex >= 0) {
            mPoiList = mDayList.get(nextIndex);
            displayData();
        }
    }

    @Override
    public void onClick(View view) {
        // Tagged delete actions are checked before the view ids. Their object is the row position
        // as an Integer.
        if (view.getTag() instanceof ClickAction) {
            ClickAction clickAction = (ClickAction) view.getTag();
            if (clickAction.getAction() == ClickAction.Action.DELETE_POI_ITEM) {
                deleteItemClicked((Integer)clickAction.getObject());
                return;
            }
        }
        if (view.getId() == R.id.SSCList__LowerButtonMap) {
            ViewHelper.openDayPlannerMap(getActivity(), mGuide, mPoiList.getPoiListId());
        } else if (view.getId() == R.id.SSCList__LowerButtonAR) {
            // The AR viewer gets a holder chapter that the manager builds for this day's POIs.
            DayPlannerManager facade = DataController.getInstance().getDayPlannerManager(getApplicationContext());
            ServerSideChapter dummyChapter = facade.getSSCHolderForPoiList(mPoiList.getPoiListId());
            ActivityHelper.startAugmentedRealityViewer(getActivity(), dummyChapter, mGuide);
        } else if (view.getId() == R.id.day_planner_navigation_bar_button_left) {
            filterBarLeftButtonClicked();
        } else if (view.getId() == R.id.day_planner_navigation_bar_button_right) {
            filterBarRightButtonClicked();
        } else if (view.getId() == R.id.AbstractActivity__TitleBar_Button) {
            Intent intent = ActivityHelper.createDayPlannerDayEditActivityIntent(getActivity(), mGuide, mPoiList);
            startActivity(intent);
        } else {
            // Any id not handled above goes to the base class.
            super.onClick(view);
        }
    }

    /**
     * Asks for confirmation, and only the positive button deletes. The adapter removes the item at
     * the position from the day, then the view is invalidated, a toast shown and the list
     * refreshed. The screen closes when no items remain.
     */
    private void deleteItemClicked(final int position) {
        ViewHelper.showQuestion(null,
                getString(R.string.day_planner_delete_poi_warning),
                getString(R.string.dialog_ok), getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Confirmed
                            getAdapter().removePoiItem(
                                    getApplicationContext(), mPoiList, position, mGuide);
                            getCollectionView().invalidate();

                            Toast toast = Toast.makeText(getApplicationContext(),
                                    R.string.day_planner_delete_poi_confirmation, Toast.LENGTH_SHORT);
                            toast.show();

                            refreshList();

                            if (getAdapter().getDataSource().size() == 0) {
                            	finish();
                            }
                        }
                    }
                }, getActivity());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DayPlannerDayAdapter getAdapter() {
        // Assumes displayData installed a DayPlannerDayAdapter; any other adapter fails this cast.
        DayPlannerDayAdapter adapter = (DayPlannerDayAdapter) super.getAdapter();
        return adapter;
    }

    @Override
    public void refreshAfterPurchase(int columnType) {
    }

}
