/*
 * Collects a name for a new day plan and saves it as a PoiList through the day planner manager.
 * The date picker can fill in the name, and an initial location id from the arguments can be added
 * to the new list. Saving closes this screen and opens the day edit screen for the saved list.
 */
package com.garsavex.activities.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;

import java.util.Calendar;

public class DayPlannerAddDayFragment extends AbstractFragment {

	public static final String INTENT_KEY_GUIDE = "DayPlannerAddDayFragment_Guide";
	public static final String INTENT_KEY_ADD_INITIAL_LOCATION_ID = "DayPlannerAddDayFragment_AddInitialLocationId";

	private Guide mGuide;
	private EditText mDayNameEditText;
	
	private int mInitialLocationId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setMainContentView(R.layout.day_planner_add_list_item);
		mGuide = (Guide)this.getArguments().getSerializable(INTENT_KEY_GUIDE);
		
		// A default of 0 means there is no initial location, and insertData skips adding a POI in
		// that case.
		mInitialLocationId = getArguments().getInt(INTENT_KEY_ADD_INITIAL_LOCATION_ID, 0);
		
		// retrieve controls
		mDayNameEditText = (EditText)findViewById(R.id.day_planner_edit_name);
		
		// set up header
		hideNavigationBar(true);
		hideTitleBar(true);
		hideLowerExtraContainer(false);
		hideUpperExtraContainer(true);
		
		Button saveDayButton = (Button)findViewById(R.id.day_planner_add_day_save);
		Button datePickerButton = (Button)findViewById(R.id.day_planner_edit_pick_date);
		
		saveDayButton.setOnClickListener(this);
		datePickerButton.setOnClickListener(this);

		return mContentView;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.day_planner_add_day_save) {
			// The list is saved first so that the edit screen can be opened with it. The keyboard
			// is hidden and this screen finished before that screen is started. savedPoiList is
			// passed on even when addPoiList returned null.
			PoiList savedPoiList = insertData(getApplicationContext(), mInitialLocationId);
			
			hideSoftTouchKeyboard(null);
			finish();
			
			startActivity(ActivityHelper.createDayPlannerDayEditActivityIntent(getActivity(), mGuide, savedPoiList));
		} else if (v.getId() == R.id.day_planner_edit_pick_date) {
			datePickerClicked();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * The name is read directly from the edit field and may be empty, since no check is made here.
	 * The given context is not passed on; getApplicationContext is used for both manager calls.
	 */
	public PoiList insertData(Context context, int initialLocationId) {		
		String text = ((EditText) findViewById(R.id.day_planner_edit_name)).getText().toString();
		
		PoiList poiList = DataController.getInstance().getDayPlannerManager(getApplicationContext()).addPoiList(text);
		
		// A null list from addPoiList skips adding the initial POI and is returned unchanged.
		if (poiList != null) {
			if (initialLocationId != 0) {
				DataController.getInstance().getDayPlannerManager(getApplicationContext()).addPoiToList(poiList.getPoiListId(), initialLocationId);
			}
		}
		return poiList;
	}
	
	private void datePickerClicked() {
		// The dialog opens on today's date from the device calendar.
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// For dayOfMonth 5 and monthOfYear 2 (months count from 0), the text is "5. ",
				// then the medium month name with any periods removed (for example "Mar" in
				// English), then a space and the year.
				String dayString = String.format("%d. %s %d", dayOfMonth, DateUtils.getMonthString(monthOfYear,
						DateUtils.LENGTH_MEDIUM).replace(".", ""), year);
				mDayNameEditText.setText(dayString);
			}
		};
		
		// create the date picker dialog
		DatePickerDialog d = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
		// The positive button gets the localized OK label, and the dialog itself acts as the click
		// listener, so the picked date is still delivered to mDateSetListener.
		d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), d);
		d.show();
	}
}
