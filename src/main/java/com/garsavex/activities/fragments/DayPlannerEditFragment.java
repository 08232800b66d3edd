/*
 * Edits the list of planner days, or in single-day mode creates one new day. The arguments give
 * the guide, the single-day flag and an optional initial location id. In normal mode all days from
 * DayPlannerManager fill a drag-and-drop TouchInterceptor list, and its drop, remove and drag
 * callbacks go to the DayPlannerAdapter. In single-day mode the list is empty, and the empty-list
 * layout provides a name field, a pick-date button and a save button. Save creates the day, adds
 * the initial location when it is nonzero, and opens the new day in its editor.
 */
package com.garsavex.activities.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.adapters.DayPlannerAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ClickAction;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;
import com.garsavex.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DayPlannerEditFragment extends AbstractListFragment {
    public static final String INTENT_KEY_GUIDE = "DayPlannerEditFragment_Guide";
    public static final String INTENT_KEY_ADD_SINGLE_DAY = "DayPlannerEditFragment_AddSingleDay";
    public static final String INTENT_KEY_ADD_INITIAL_LOCATION_ID = "DayPlannerEditFragment_AddInitialLocationId";

    /**
     * True when only a single new day is added; this flag switches the empty layout, the button
     * wiring and the adapter mode.
     */
    private boolean mSingleDay = false;
    /**
     * Zero means no location is added to the new day.
     */
    private int mInitialLocationId = 0;

    protected List<PoiList> mPoiList = null;
    DayPlannerManager mDayPlannerManager = null;

    private TouchInterceptor mDayListView;
    private Guide mGuide;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflator, viewGroup, bundle);
        setMainContentView(R.layout.day_planner_edit_layout);
        mGuide = (Guide) getArguments().getSerializable(INTENT_KEY_GUIDE);
        mSingleDay = getArguments().getBoolean(INTENT_KEY_ADD_SINGLE_DAY, false);
        mInitialLocationId = getArguments().getInt(INTENT_KEY_ADD_INITIAL_LOCATION_ID, 0);
        mDayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
        hideNavigationBar(true);

        decorateView();
        hideTitleBar(true);
        hideLowerExtraContainer(false);

        hideSearchControls(true);
        hideUpperExtraContainer(true);

        // day_planner_edit_layout must use a TouchInterceptor under this id, or this cast fails.
        mDayListView = (TouchInterceptor) findViewById(R.id.AbstractListActivity__ListView);
        mPoiList = null;
        if (mSingleDay) {
        	// Left empty on purpose, so handleEmptyList shows the add-day form.
        	mPoiList = new ArrayList<PoiList>();
        } else {
            mPoiList = mDayPlannerManager.getPoiLists();
        }
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The days are loaded once in onCreateView and not reloaded here. This call only rebuilds
        // the adapter over the same list, and the item count is hidden in single-day mode.
        displayData(mPoiList);
        hideItemCountContainer(mSingleDay);
    }

    private boolean decorateView() {
    	return true;
    }

    /**
     * The adapter gets the list rows as editable and is registered as the TouchInterceptor's drop,
     * remove and drag listener, so reordering and removal go through it.
     */
    protected void displayData(final List<? extends PoiList> pois) {
        DayPlannerAdapter adapter = prepareListAdapter(DayPlannerAdapter.class);
        adapter.setOnClickListener(this);
        adapter.setDataSource(pois);
        adapter.setLayoutInflater(getLayoutInflater());
        adapter.setListView((AbsListView) mDayListView);
        adapter.setListItemEditable(true);
        adapter.setSingleDay(mSingleDay);
        setAdapter(adapter);
        mDayListView.setAdapter(adapter);
        mDayListView.setDropListener(adapter);
        mDayListView.setRemoveListener(adapter);
        mDayListView.setDragListener(adapter);

        if (mSingleDay) {
            handleEmptyList(pois, R.layout.day_planner_add_list_item);
        } else {
            handleEmptyList(pois, R.layout.day_planner_empty);
        }
    }

    /**
     * After the base class shows the empty layout, single-day mode wires the save and pick-date
     * buttons. Both must exist in the inflated view, since they are used without a null check.
     */
    @Override
    protected void handleEmptyList(final List list, final int layoutId) {
        super.handleEmptyList(list, layoutId);
    	if (mSingleDay) {
            Button save = (Button) findViewById(R.id.day_planner_add_day_save);
            Button pickDate = (Button) findViewById(R.id.day_planner_edit_pick_date);
            save.setOnClickListener(this);
            pickDate.setOnClickListener(this);
    	}
    }
    
    @Override
    protected void onListItemClick(int position) {
        // nothing
    }

    @Override
    public void onClick(View view) {
        Log.e("garsavex", "DDEBUG DayPlannerEditFragment click!");
        // Tagged actions are handled here first, then the single-day save and pick-date buttons.
        // Every click then also goes to the base class.
        if (view.getTag() instanceof ClickAction) {
            ClickAction action = (ClickAction) view.getTag();
            if (action.getAction() == ClickAction.Action.DELETE_POI_LIST_ITEM) {
                Log.e("garsavex", "DDEBUG DayPlannerEditFragment handle remove");
                deleteItemClicked(view);
            } else if (action.getAction() == ClickAction.Action.PICK_DATE) {
                // For PICK_DATE the tag carries the row view that holds the name field to fill.
                View poiListView = (View) action.getObject();
                datePickerClicked(poiListView);
            }
        } else if (view.getId() == R.id.day_planner_add_day_save) {
            // Single-day mode: the new day is saved under the typed name, with the initial location
            // if one was given, and opened for its POIs.
            PoiList day = mDayPlannerManager.addPoiList(((EditText) findViewById(R.id.day_planner_edit_name)).getText().toString());
            // Adding the location needs both a created day and a nonzero id. The editor is still
            // opened with whatever addPoiList returned.
            if (day != null && mInitialLocationId != 0) {
                mDayPlannerManager.addPoiToList(day.getPoiListId(), mInitialLocationId);
            }
            finish();
            startActivity(ActivityHelper.createDayPlannerDayEditActivityIntent(getActivity(), mGuide, day));
        } else if (view.getId() == R.id.day_planner_edit_pick_date) {
            // In single-day mode the name field is inside the empty-message container, so the
            // picker writes its result there.
            datePickerClicked(findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer));
        }
        // Every click, handled or not, also reaches the base class.
        super.onClick(view);
    }
    
    /**
     * Only the positive answer deletes. The adapter removes the day for this row view, then the
     * view is invalidated, a toast confirms and the list is refreshed.
     */
    private void deleteItemClicked(final View itemView) {
        ViewHelper.showQuestion(null,
            getString(R.string.day_planner_delete_day_warning),
            getString(R.string.dialog_yes), getString(R.string.dialog_no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Confirmed
                        getAdapter().removeData(
                            getApplicationContext(), itemView, mGuide);
                        getCollectionView().invalidate();

                        Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.day_planner_delete_day_confirmation, Toast.LENGTH_SHORT);
                        toast.show();

                        refreshList();
                    }
                }
            }, getActivity());
    }

    /**
     * Opens a date picker set to today. The chosen date is written into the name field inside v in
     * the form "<day>. <month> <year>", using the medium month name with its dots removed.
     * monthOfYear is zero-based, which matches the Calendar month that getMonthString expects.
     */
    private void datePickerClicked(final View v) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                    String dayString = String.format("%d. %s %d", dayOfMonth, DateUtils
                            .getMonthString(monthOfYear, DateUtils.LENGTH_MEDIUM)
                            .replace(".", ""), year);

                    ((EditText) v.findViewById(R.id.day_planner_edit_name)).setText(dayString);
                }
            };
        DatePickerDialog d = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth,
            mDay);
        // The positive button is relabelled, and the dialog itself stays its listener, so the
        // chosen date still reaches onDateSet.
        d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), d);
        d.show();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DayPlannerAdapter getAdapter() {
        DayPlannerAdapter adapter = (DayPlannerAdapter) super.getAdapter();
        // Reapplies the single-day flag on every access, so the callers always see the current
        // mode.
        adapter.setSingleDay(mSingleDay);
        return adapter;
    }

    @Override
    public void refreshAfterPurchase(int columnType) {
    }

}
