/*
 * A filter panel built on WheelSelectorWidget. It combines wheel selectors, toggle buttons for
 * classification, price and tour-duration levels, and a distance SeekBar. init inflates the
 * layout, makes this view the click listener of its three buttons, and sets up the distance bar.
 * initSortSpinner and showOrHideSearchOptions then fit the sort choices and the visible sections
 * to a set of hard-fact ids, and both need init to have run first. getState and setState move the
 * toggles, the seek bar and its label through a Bundle with fixed keys, and resetState builds an
 * all-cleared bundle and applies it through setState.
 */
package com.garsavex.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.SortFilterLocationsWheel;
import com.garsavex.models.FactType;
import com.garsavex.models.SortItem.FilterType;
import com.garsavex.models.SortItem.SortOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kankan.wheel.widget.WheelView;

public class SSCFilterView extends WheelSelectorWidget {
	/**
	 * Static, so each init replaces the list for every instance. The seek bar's progress is used
	 * directly as an index: progress 2 is 1000 "<1km", and the last index, 8, is the -1 ">50km"
	 * step.
	 */
	public static List<DistanceValue> mDistanceItems;
	private Button mClearButton;
	private Context mContext;
	private TextView mSeekBarText;
	private TextView mCategoryValue;
	private TextView mCuisineValue;
	private TextView mTypeNameValue;
	private TextView mSortValue;
	private SeekBar mSeekBar;
	
	public SSCFilterView(Context context) {
		super(context);
	}
	public SSCFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SSCFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void onClick(View v) {
		Log.v("travelguide","DDEBUG onclick ssc");
		if(v.getId() == R.id.Widget_WheelSelectors_ButtonClear) {
			Log.v("travelguide","DDEBUG CLEAR");
			resetState();
			mLayout.findViewById(R.id.Widget_WheelSelectors_Button).performClick();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void init() {
		// Inflated without a parent, so layout params are set explicitly below before addView.
		mLayout = inflate(getContext(), R.layout.ssc_filter_view, null);
		mWheelContainer = (ViewGroup) mLayout.findViewById(R.id.Widget_WheelSelectors_WheelContainer);
		mCategoryWheelContainer = (ViewGroup) mLayout.findViewById(R.id.Widget_WheelSelectors_WheelContainer_Category);
		mCuisineWheelContainer = (ViewGroup) mLayout.findViewById(R.id.Widget_WheelSelectors_WheelContainer_Cuisine);
		mTypeNameWheelContainer = (ViewGroup) mLayout.findViewById(R.id.Widget_WheelSelectors_WheelContainer_TypeName);
		mSortWheelContainer = (ViewGroup) mLayout.findViewById(R.id.Widget_WheelSelectors_WheelContainer_Sort);
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
		mLayout.findViewById(R.id.Widget_WheelSelectors_Button).setOnClickListener(this);
		mLayout.findViewById(R.id.Widget_WheelSelectors_ButtonTop).setOnClickListener(this);
		mLayout.findViewById(R.id.Widget_WheelSelectors_ButtonClear).setOnClickListener(this);
		mClearButton = (Button) mLayout.findViewById(R.id.Widget_WheelSelectors_ButtonClear);
		addView(mLayout);

		//Init SeekBar And Text
		mSeekBar = (SeekBar)mLayout.findViewById(R.id.ssc_filter_seekbar);
		mSeekBarText = (TextView)mLayout.findViewById(R.id.ssc_filter_seekbar_text);

		//Init TextView
		mCategoryValue = (TextView)mLayout.findViewById(R.id.ssc_filter_category_value);
		mCuisineValue = (TextView)mLayout.findViewById(R.id.ssc_filter_cuisine_value);
		mTypeNameValue = (TextView)mLayout.findViewById(R.id.ssc_filter_type_name_value);
		mSortValue = (TextView)mLayout.findViewById(R.id.ssc_filter_sort_value);
		// Must come after the SeekBar and its label are found, since it writes to both.
		initDistanceSeekBar();
	}
	/**
	 * The first four sort options are always added. Price level, classification and tour duration
	 * are added only when the hard-fact set contains the matching id. The main label shows the
	 * first option, which is always WantToGo.
	 */
	public void initSortSpinner(Set<Integer> hardFactSet) {
        Resources res = getResources();
        List<StringObjectItem<SortOptions>> sortOptions = new ArrayList<StringObjectItem<SortOptions>>();
        sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.WantToGo, res.getString(R.string.ssc_sort_by_want_to_go)));
        sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.Votes, res.getString(R.string.ssc_sort_by_votes)));
        sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.Distance, res.getString(R.string.common_distance)));
        sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.Alphabet, res.getString(R.string.common_alphabet)));
        if (hardFactSet.contains(FactType.PRICE_LEVEL)) {
            sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.PriceLevel, res.getString(R.string.ssc_price_level)));
        }
        if (hardFactSet.contains(FactType.CLASSIFICATION)) {
        	sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.Classification, res.getString(R.string.ssc_classification)));
        }
        if (hardFactSet.contains(FactType.TOUR_DURATION.getId())) {
        	sortOptions.add(new StringObjectItem<SortOptions>(SortOptions.TourDuration, res.getString(R.string.ssc_tour_duration)));
        }
        mSortValue.setText(sortOptions.get(0).getName());
        setSortWheel(SortFilterLocationsWheel.buildSortWheel(getContext(), sortOptions));
    }

	private void initDistanceSeekBar() {
		// Rebuilds mDistanceItems, which the lines below index into.
		getDistanceItems();
		//Init SeekBar
		mSeekBarText.setText(mDistanceItems.get(mDistanceItems.size() - 1).distanceName);
        // With nine entries the max is 8, so every step 0 to 8 maps to exactly one entry. The bar
        // starts at the last, unbounded entry.
        mSeekBar.setMax(mDistanceItems.size() - 1);
		mSeekBar.setProgress(mDistanceItems.size() - 1);
	    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        
	    	@Override
	        public void onStopTrackingTouch(SeekBar seekBar) {              
	        }
	         
	    	@Override
	        public void onStartTrackingTouch(SeekBar seekBar) {              
	        }
	     
	    	@Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	            // The bar's range matches the list size, so progress is always a valid index into
	            // mDistanceItems.
	            mSeekBarText.setText(mDistanceItems.get(progress).distanceName);
	        }
	    });
	}

	/**
	 * Returns nothing and replaces the shared static list with nine steps in ascending order; -1
	 * marks the final, unbounded step.
	 */
	protected void getDistanceItems() {
		mDistanceItems = new ArrayList<DistanceValue>();
		mDistanceItems.add(new DistanceValue(200, "<200m"));
		mDistanceItems.add(new DistanceValue(500, "<500m"));
		mDistanceItems.add(new DistanceValue(1000, "<1km"));
		mDistanceItems.add(new DistanceValue(2000, "<2km"));
		mDistanceItems.add(new DistanceValue(5000, "<5km"));
		mDistanceItems.add(new DistanceValue(10000, "<10km"));
		mDistanceItems.add(new DistanceValue(20000, "<20km"));
		mDistanceItems.add(new DistanceValue(50000, "<50km"));
		mDistanceItems.add(new DistanceValue(-1, ">50km"));
	}
	
	/**
	 * Checks if the set of hard facts contains a cousine. 
	 * @param hardFacts
	 * @return true if the set contains a cousine type 
	 */
    private boolean hasCousineTypes(Set<Integer> hardFacts) {
        // Stops at the first match; an empty set returns false.
        for (Integer type : hardFacts) {
            if (FactType.isCousineType(type)) return true;
         }
         return false;
    }
    
    /**
     * Each section is shown only when it has content: the main wheel container when any wheel
     * exists, the toggle rows when their fact id is in the set, and the category and type-name
     * rows when their containers have children. Hidden sections use GONE, so they take no space.
     */
    public void showOrHideSearchOptions(Set<Integer> hardFactSet) {
    	showOrHideLinearLayout(this.mWheels.size() > 0, R.id.Widget_WheelSelectors_WheelContainer);
    	showOrHideRelativeLayout(hardFactSet.contains(FactType.CLASSIFICATION), R.id.ssc_filter_classification_layout);
    	showOrHideRelativeLayout(hardFactSet.contains(FactType.PRICE_LEVEL), R.id.ssc_filter_price_level_layout);    	
    	showOrHideRelativeLayout(hardFactSet.contains(FactType.TOUR_DURATION.getId()), R.id.ssc_filter_tour_duration_layout);
    	showOrHideLinearLayout(mCategoryWheelContainer.getChildCount() > 0, R.id.ssc_filter_category_layout);
    	showOrHideLinearLayout(hasCousineTypes(hardFactSet), R.id.ssc_filter_cuisine_layout);
    	showOrHideLinearLayout(mTypeNameWheelContainer.getChildCount() > 0, R.id.ssc_filter_type_name_layout);
    }

    /**
     * The id must point to a LinearLayout in the inflated layout, or the cast throws
     * ClassCastException; showOrHideRelativeLayout has the same rule for RelativeLayout.
     */
    private void showOrHideLinearLayout(boolean condition, int id){
    	LinearLayout linearLayout = (LinearLayout)mLayout.findViewById(id);
    	linearLayout.setVisibility(condition ? View.VISIBLE : View.GONE);
    }
    
    private void showOrHideRelativeLayout(boolean condition, int id){
    	RelativeLayout relativeLayout = (RelativeLayout)mLayout.findViewById(id);
    	relativeLayout.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

	/**
	 * Each key is named after the view id it reads. The label text is stored as well as the
	 * progress, so setState can restore both.
	 */
	public Bundle getState() {
		Bundle bundle = new Bundle(); 
		bundle.putBoolean("classification_level_1", ((ToggleButton) mLayout.findViewById(R.id.classification_level_1)).isChecked());
		bundle.putBoolean("classification_level_2", ((ToggleButton) mLayout.findViewById(R.id.classification_level_2)).isChecked());
		bundle.putBoolean("classification_level_3", ((ToggleButton) mLayout.findViewById(R.id.classification_level_3)).isChecked());
		bundle.putBoolean("classification_level_4", ((ToggleButton) mLayout.findViewById(R.id.classification_level_4)).isChecked());
		bundle.putBoolean("classification_level_5", ((ToggleButton) mLayout.findViewById(R.id.classification_level_5)).isChecked());
		bundle.putBoolean("price_level_1", ((ToggleButton) mLayout.findViewById(R.id.price_level_1)).isChecked());
		bundle.putBoolean("price_level_2", ((ToggleButton) mLayout.findViewById(R.id.price_level_2)).isChecked());
		bundle.putBoolean("price_level_3", ((ToggleButton) mLayout.findViewById(R.id.price_level_3)).isChecked());
		bundle.putBoolean("tour_duration_1", ((ToggleButton) mLayout.findViewById(R.id.tour_duration_1)).isChecked());
		bundle.putBoolean("tour_duration_2", ((ToggleButton) mLayout.findViewById(R.id.tour_duration_2)).isChecked());
		bundle.putBoolean("tour_duration_3", ((ToggleButton) mLayout.findViewById(R.id.tour_duration_3)).isChecked());
		bundle.putInt("ssc_filter_seekbar", ((SeekBar) mLayout.findViewById(R.id.ssc_filter_seekbar)).getProgress());
		bundle.putString("ssc_filter_seekbar_text", ((TextView) mLayout.findViewById(R.id.ssc_filter_seekbar_text)).getText().toString());
		return bundle; 
	}
	
	/**
	 * A null bundle leaves the view unchanged. Missing keys come back as false, 0 or null through
	 * Bundle's defaults. setProgress updates the label through the listener only when the progress
	 * actually changes, and the explicit setText then sets the stored text in every case.
	 */
	public void setState(Bundle bundle) {
		if (bundle != null) {
			((ToggleButton) mLayout.findViewById(R.id.classification_level_1)).setChecked(bundle.getBoolean("classification_level_1"));
			((ToggleButton) mLayout.findViewById(R.id.classification_level_2)).setChecked(bundle.getBoolean("classification_level_2"));
			((ToggleButton) mLayout.findViewById(R.id.classification_level_3)).setChecked(bundle.getBoolean("classification_level_3"));
			((ToggleButton) mLayout.findViewById(R.id.classification_level_4)).setChecked(bundle.getBoolean("classification_level_4"));
			((ToggleButton) mLayout.findViewById(R.id.classification_level_5)).setChecked(bundle.getBoolean("classification_level_5"));
			((ToggleButton) mLayout.findViewById(R.id.price_level_1)).setChecked(bundle.getBoolean("price_level_1"));
			((ToggleButton) mLayout.findViewById(R.id.price_level_2)).setChecked(bundle.getBoolean("price_level_2"));
			((ToggleButton) mLayout.findViewById(R.id.price_level_3)).setChecked(bundle.getBoolean("price_level_3"));
			((ToggleButton) mLayout.findViewById(R.id.tour_duration_1)).setChecked(bundle.getBoolean("tour_duration_1"));
			((ToggleButton) mLayout.findViewById(R.id.tour_duration_2)).setChecked(bundle.getBoolean("tour_duration_2"));
			((ToggleButton) mLayout.findViewById(R.id.tour_duration_3)).setChecked(bundle.getBoolean("tour_duration_3"));
			((SeekBar) mLayout.findViewById(R.id.ssc_filter_seekbar)).setProgress(bundle.getInt("ssc_filter_seekbar"));
			((TextView) mLayout.findViewById(R.id.ssc_filter_seekbar_text)).setText(bundle.getString("ssc_filter_seekbar_text"));	
			// Wheel positions are not part of the bundle, so every restore sends each wheel back
			// to its first item.
			for(WheelView wheel : this.getWheels()) {
				wheel.setCurrentItem(0);
			}
		}
	}
	
	/**
	 * Needs init to have run, because mDistanceItems must exist. It moves the bar to index 8 and
	 * its ">50km" label, then clears every toggle through setState.
	 */
	public void resetState() {
		Bundle bundle = new Bundle(); 
		bundle.putBoolean("classification_level_1", false);
		bundle.putBoolean("classification_level_2", false);
		bundle.putBoolean("classification_level_3", false);
		bundle.putBoolean("classification_level_4", false);
		bundle.putBoolean("classification_level_5", false);
		bundle.putBoolean("price_level_1", false);
		bundle.putBoolean("price_level_2", false);
		bundle.putBoolean("price_level_3", false);
		bundle.putBoolean("tour_duration_1", false);
		bundle.putBoolean("tour_duration_2", false);
		bundle.putBoolean("tour_duration_3", false);
		bundle.putInt("ssc_filter_sort_by", 0);
		bundle.putInt("ssc_filter_seekbar", mDistanceItems.size() - 1);
		bundle.putString("ssc_filter_seekbar_text", mDistanceItems.get(mDistanceItems.size() - 1).distanceName);
		setState(bundle);
	}

	/**
	 * Inner (non-static) class, so it can only be created through an SSCFilterView instance.
	 * distance is in metres to match the label, for example 1000 for "<1km", and -1 marks the
	 * unbounded step.
	 */
	public class DistanceValue {
		public DistanceValue(int distanceValue, String distanceString) {
			this.distance = distanceValue;
			this.distanceName = distanceString;
		}

		public int distance;
		public String distanceName;
	}

	@Override
	public void onChanged(WheelView wheel,int arg1, int arg2) {
		String whiteSpaceToAvoidItalicFontCutoff = " ";
        if (wheel.getTag().equals(FilterType.SubCategory)) {
            @SuppressWarnings("unchecked")
			StringObjectAdapter<Integer> adapter = (StringObjectAdapter<Integer>) wheel.getViewAdapter();
            mCategoryValue.setText(adapter.getItemText(wheel.getCurrentItem()) + whiteSpaceToAvoidItalicFontCutoff);
        } else if (wheel.getTag().equals(FilterType.SortBy)) {
            @SuppressWarnings("unchecked")
			StringObjectAdapter<Integer> adapter = (StringObjectAdapter<Integer>) wheel.getViewAdapter();
            mSortValue.setText(adapter.getItemText(wheel.getCurrentItem()) + whiteSpaceToAvoidItalicFontCutoff);
        }
	}
	
	public Button getClearButton(){
		return mClearButton;
	}

}
