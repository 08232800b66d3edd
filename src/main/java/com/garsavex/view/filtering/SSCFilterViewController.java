/*
 * Builds a filter panel with two grids: one picks a single sort option and the other picks a value
 * for each hard-fact filter, and every change is reported to the submit listener. The constructor
 * fills the price-level and classification label maps and inflates the layout.
 * setDistinctHardfacts must run next to create both adapters, because the click handlers use them
 * without null checks. A sort tap submits at once; a filter tap opens a dialog, and choosing a
 * value stores its index on the container and submits only if it changed. Every submit sends a
 * one-entry sort list together with the distinctHardfacts list, whose containers hold the filter
 * selections.
 */
package com.garsavex.view.filtering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.FactType;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.SortItem;
import com.garsavex.models.SortItem.FilterType;
import com.garsavex.models.SortItem.SortOptions;
import com.garsavex.view.WheelSelectorWidget;
import com.garsavex.view.WheelSelectorWidget.StringObjectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This filter controller handles the type of SortCriteria, which are:
 * - by WantToGo
 * - by Votes
 * - by Distance
 * - by Alphabet
 * - by ... (these are the criteria from the category hard fact types, like price, classification, ...)
 * 
 * It also shows the hard fact filters of the category.
 */
public class SSCFilterViewController implements OnItemClickListener, View.OnClickListener {
	private Context	mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mLayout;
	private WheelSelectorWidget.OnSubmitListener mOnSubmitListener;
	private OnFilterHideListener	mOnFilterHideListener;
	/**
	 * Localized "all" label, cached so the sort comparator can compare value strings with it.
	 */
	private String mCommonStringAll;
	/**
	 * Set only by setDistinctHardfacts and null until then; the dialogs write selected indices
	 * into these containers, and every submit passes this list to the listener.
	 */
	private List<SSCFilterItemContainer> distinctHardfacts;
	
	public SSCFilterViewController(Context context, LayoutInflater layoutInflater)
	{
		mContext = context;
		mLayoutInflater = layoutInflater;
		mCommonStringAll = mContext.getResources().getString(R.string.common_all);
		
		// The maps read mContext, which is assigned above. They are filled once and later given to
		// each filter adapter built by getAdapterForFilterOptions.
		createPriceLevelMap();
		createClassificationMap();
		
		init();
	}
	
	/**
	 * Clears filter selections through the filter adapter and does nothing before one exists; the
	 * checked sort option is not touched.
	 */
	public void resetState() {
		if (mFilterAdapter != null) {
			mFilterAdapter.resetState();
		}
	}

	/**
	 * The sort adapter gets a null hard-fact set, so unless forced options are defined only the
	 * four default sort options appear.
	 */
	public void setDistinctHardfacts(List<SSCFilterItemContainer> distinctHardfacts, SortOptions preselectedOption) {
		this.distinctHardfacts = distinctHardfacts;
		mSortAdapter = this.getAdapterForSortOptions(null, preselectedOption);
		mSortGridView.setAdapter(mSortAdapter);

		mFilterAdapter = this.getAdapterForFilterOptions();
		mFilterGridView.setAdapter(mFilterAdapter);
	}
	
	/**
	 * Redraws both grids so that checked sort cells and stored filter selections show. The null
	 * checks let init call this before any adapter exists, where it does nothing.
	 */
	private void refresh(){
		if(mSortAdapter != null){
			mSortAdapter.notifyDataSetChanged();
		}
		if(mFilterAdapter != null){
			mFilterAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The grids are looked up in init; the adapters stay null until setDistinctHardfacts.
	 */
	private GridView mSortGridView = null;
	private SSCFilterSortingGridAdapter mSortAdapter = null;
	
	private GridView mFilterGridView = null;
	private SSCFilterFilteringGridAdapter mFilterAdapter = null;
	
	/**
	 * Inflates the panel with no parent and wires both grids and both buttons to this object,
	 * which tells them apart by view id. Calling it again replaces mLayout, so a view obtained
	 * earlier from getView is no longer the wired one.
	 */
	public void init()
	{
		mLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.ssc_filter_view_new, null);
		
		this.mSortGridView = (GridView)mLayout.findViewById(R.id.SSCFilter__SortGridView);			
		mSortGridView.setOnItemClickListener(this);
		
		this.mFilterGridView = (GridView)mLayout.findViewById(R.id.SSCFilter__FilterGridView);	
		mFilterGridView.setOnItemClickListener(this);
		
		Button resetFilter = (Button) mLayout.findViewById(R.id.SSCFilter__ResetFilter);
		resetFilter.setOnClickListener(this);

		Button hideFilter = (Button) mLayout.findViewById(R.id.SSCFilter__HideFilter);
		hideFilter.setOnClickListener(this);
		
		this.refresh();
	}

	public View getView()
	{
		return mLayout;
	}
	
	/**
	 * Pairs a sort option with its localized label. An option with no case here, such as Invalid,
	 * yields null.
	 */
	private StringObjectItem<SortOptions> getSortObjectItem(SortOptions option) {
		StringObjectItem<SortOptions> res = null;
		Resources resources = mContext.getResources();
		switch(option) {
		case WantToGo:
			res =  new StringObjectItem<SortOptions>(SortOptions.WantToGo, resources.getString(R.string.ssc_sort_by_want_to_go));			
			break;
		case Votes:
			res =  new StringObjectItem<SortOptions>(SortOptions.Votes, resources.getString(R.string.ssc_sort_by_votes));
			break;
		case Distance:
			res = new StringObjectItem<SortOptions>(SortOptions.Distance, resources.getString(R.string.common_distance));
			break;
		case Alphabet:
			res = new StringObjectItem<SortOptions>(SortOptions.Alphabet, resources.getString(R.string.common_alphabet));
			break;
		case PriceLevel:
			res = new StringObjectItem<SortOptions>(SortOptions.PriceLevel, resources.getString(R.string.ssc_price_level));
			break;
		case Classification:
			res = new StringObjectItem<SortOptions>(SortOptions.Classification, resources.getString(R.string.ssc_classification));
			break;
		case TourDuration:
			res = new StringObjectItem<SortOptions>(SortOptions.TourDuration, resources.getString(R.string.ssc_tour_duration));
			break;
		}
		return res;
	}
	/**
	 * A non-empty force_sorting_options array replaces the whole list; otherwise the defaults are
	 * used, plus hard-fact options found in hardFactSet. The preselected option is then checked if
	 * it is in the list.
	 */
	private SSCFilterSortingGridAdapter getAdapterForSortOptions(Set<Integer> hardFactSet,
			SortOptions preselectedOption) {
		String[] forceSortingOptions = mContext.getResources().getStringArray(R.array.force_sorting_options);
				
	   List<StringObjectItem<SortOptions>> sortOptions;
	   
	   sortOptions = new ArrayList<StringObjectItem<SortOptions>>();
		if (forceSortingOptions.length > 0) {
			// If the resources define forced sorting options, take these values and forget about the rest
			for (String forcedSordOption : forceSortingOptions) {
				// valueOf throws IllegalArgumentException if a resource entry does not exactly
				// match an enum constant name.
				SortOptions forcedSortEnum = SortOptions.valueOf(forcedSordOption);
				sortOptions.add(getSortObjectItem(forcedSortEnum));
			}
		} else {
			// If no array is defined, use the default ones			
			sortOptions.add(getSortObjectItem(SortOptions.WantToGo));			
			sortOptions.add(getSortObjectItem(SortOptions.Votes));
			sortOptions.add(getSortObjectItem(SortOptions.Distance));
			sortOptions.add(getSortObjectItem(SortOptions.Alphabet));
			// For example, a set holding only the price-level id yields five options: the four
			// defaults, then PriceLevel.
			if (hardFactSet != null) {
				if(hardFactSet.contains(FactType.PRICE_LEVEL.getId()))
					sortOptions.add(getSortObjectItem(SortOptions.PriceLevel));
				if(hardFactSet.contains(FactType.CLASSIFICATION.getId()))				
					sortOptions.add(getSortObjectItem(SortOptions.Classification));
				if(hardFactSet.contains(FactType.TOUR_DURATION.getId()))				
					sortOptions.add(getSortObjectItem(SortOptions.TourDuration));
			}
		}					
		
		SSCFilterSortingGridAdapter sortadapter = new SSCFilterSortingGridAdapter(mLayoutInflater, sortOptions);
		
		// Enum constants are compared by identity. If the option is not in the list, no cell is
		// checked here.
		if (preselectedOption != null && preselectedOption != SortOptions.Invalid)
		{
			// find the index of the Sorting option that is preselcted
			for( int i = 0;  i < sortOptions.size();  i++)
			{
				if(sortOptions.get(i).getObject() == preselectedOption)
				{
					sortadapter.setCheckedItem(i);
					break;
				}
			}
		}
		
		
		return sortadapter;
	}
	
	/**
	 * When there are no filter containers, the whole filtering section is hidden, and nothing in
	 * this class makes it visible again.
	 */
	private SSCFilterFilteringGridAdapter getAdapterForFilterOptions() {		
		SSCFilterFilteringGridAdapter adapter = new SSCFilterFilteringGridAdapter(distinctHardfacts, mLayoutInflater);
		adapter.setPriceLevelMap(mPriceLevelMap);
		adapter.setClassificationMap(mClassificationMap);
		if (adapter.getCount() <= 0) {
			LinearLayout lay = ((LinearLayout) mLayout.findViewById(R.id.SSCFilter__Filtering));
			lay.setVisibility(View.GONE);			
		}
		return adapter;
	}
	
	private void showFilterValuesAlert(final SSCFilterItemContainer filterableContainerItem) {

		List<CharSequence> items = new ArrayList<CharSequence>();
        List<SSCFilterable> values = filterableContainerItem.getValues();
        final List<Integer> emptyValueIndices = new ArrayList<Integer>();
        
        // Price-level and classification values are ordered numerically so the dialog lists them
        // ascending; for example, "3", "1", "2" become "1", "2", "3".
        if (filterableContainerItem.getId() ==  FactType.PRICE_LEVEL.getId()
        		|| filterableContainerItem.getId() == FactType.CLASSIFICATION.getId()) {
        	Collections.sort(values, new Comparator<SSCFilterable>() {
        		@Override
        		public int compare(SSCFilterable firstval, SSCFilterable secondval) {
        			int returnValue = -1;
        			if (StringUtils.isInteger(firstval.getValue()) && StringUtils.isInteger(secondval.getValue())) {
        				if (firstval.getValue().equals(mCommonStringAll) || secondval.getValue().equals(mCommonStringAll)) {
        					if (!firstval.getValue().equals(mCommonStringAll) && secondval.getValue().equals(mCommonStringAll)) {
        						returnValue = 1;
        					}
        				} else {
        					// The difference orders ascending: "3" against "1" gives 2, so "1"
        					// sorts first.
        					returnValue = Integer.parseInt(firstval.getValue()) - Integer.parseInt(secondval.getValue());
        				}
        			} else {
        				// A non-integer on either side compares as equal, and the stable
        				// Collections.sort keeps such a pair in its current order.
        				returnValue = 0;
        			}
        			return returnValue;
        		}
			});
        }
        
        /* build up the values */
        for (int i = 0; i < values.size(); i++) {
        	SSCFilterable filterValue = values.get(i);
        	String currentValue = filterValue.getValue();
    		// Null, blank and "0" values are left out of the dialog, and their indices are
    		// recorded so that dialog positions can be mapped back to value indices.
    		if (currentValue == null || currentValue.trim().equals("") || currentValue.equals(String.valueOf(0))) {
    			emptyValueIndices.add(i);
    		} else if (filterValue.getId() ==  FactType.PRICE_LEVEL.getId()) { // Special case for price level
    			if (StringUtils.isInteger(currentValue)) {
    				items.add(mPriceLevelMap.get(currentValue));
    			} else {
    				emptyValueIndices.add(i);    				
    			}
    		} else if (filterValue.getId() == FactType.CLASSIFICATION.getId()) {
    			// Numeric classifications are shown as star labels from mClassificationMap, for
    			// example "3" as "3 " plus the plural star text.
    			if (StringUtils.isInteger(currentValue)) {
    				items.add(mClassificationMap.get(currentValue));
    			} else {
    				emptyValueIndices.add(i);    				
    			}
    		} else {
    			items.add(currentValue);
    		}  
		}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(filterableContainerItem.getName());
        builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// map the dialog position back to the index in the values list, skipping the empty values
            	for (int emptyValueIndex: emptyValueIndices) {
            		// Skipped indices were collected in ascending order, so each one at or below
            		// the running position moves it up by one. With values ["", a, "0", b], dialog
            		// item 1 becomes 2 and then 3, which is b.
            		if (item >= emptyValueIndex) ++item;
				}
            	// The comparison happens before setSelected so the listener is called only when
            	// the choice actually changes; the grid redraw runs either way.
            	boolean selectedChanged = item != filterableContainerItem.getSelected();
            	filterableContainerItem.setSelected(item);
            	SSCFilterViewController.this.refresh();
            	if (selectedChanged) {
            		// Resubmits with the currently checked sort option; the new filter choice
            		// travels inside distinctHardfacts.
            		List<SortItem> sortItems = getSelectedSortItems(mSortAdapter.getCheckedItem());
		            mOnSubmitListener.onSubmit(sortItems, distinctHardfacts, false);
            	}
            }
        });
        // Cancel only dismisses the dialog, with no selection and no submit.
        builder.setNegativeButton(mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        // Styling happens after show(), because AlertDialog.getButton returns no button before the
        // dialog is created.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_background_dialog);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_background_dialog);
	}
	
	/**
	 * Builds the one-entry sort list sent to the listener. When nothing is checked
	 * (INVALID_POSITION), it falls back to the first sort option, which is WantToGo when the
	 * default list is used.
	 */
	private List<SortItem> getSelectedSortItems(int checkedItem) {
		Log.d("garsavex", "selected sorting options: " + checkedItem);
		if (checkedItem == GridView.INVALID_POSITION) checkedItem = 0;
		StringObjectItem<SortOptions> item = mSortAdapter.getItem(checkedItem);
    	List<SortItem> res = new ArrayList<SortItem>();
    	res.add(new SortItem(item.getObject(), FilterType.SortBy));
    	return res;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Log.i("garsavex", "GridItem clicked");
		if (adapterView.getId() == R.id.SSCFilter__SortGridView) {
			mSortAdapter.setCheckedItem(position);
			// The submit listener is not null-checked here, so setOnSubmitListener must be called
			// before the grids can be tapped.
			mOnSubmitListener.onSubmit(getSelectedSortItems(position), distinctHardfacts, false);
			mSortGridView.invalidateViews();
		} else if (adapterView.getId() == R.id.SSCFilter__FilterGridView) {
			SSCFilterItemContainer filterableItemContainer = mFilterAdapter.getItem(position);
			showFilterValuesAlert(filterableItemContainer);
		}
	}

	public WheelSelectorWidget.OnSubmitListener getOnSubmitListener()
	{
		return mOnSubmitListener;
	}

	public void setOnSubmitListener(WheelSelectorWidget.OnSubmitListener onSubmitListener)
	{
		this.mOnSubmitListener = onSubmitListener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.SSCFilter__ResetFilter) {
			resetState();
			refresh();
            List<SortItem> tempList = getSelectedSortItems(mSortAdapter.getCheckedItem());
            mOnSubmitListener.onSubmit(tempList, distinctHardfacts, false);
		} else if (view.getId() == R.id.SSCFilter__HideFilter) {
			if (mOnFilterHideListener != null) {
				mOnFilterHideListener.onFilterHide(this);
			}
		}
	}

	public OnFilterHideListener getOnFilterHideListener() {
		return mOnFilterHideListener;
	}

	public void setOnFilterHideListener(OnFilterHideListener onFilterHideListener) {
		this.mOnFilterHideListener = onFilterHideListener;
	}
	
	/**
	 * Keys are the raw value strings "1" to "3", plus the "all" label mapped to itself. The shown
	 * labels are lower-cased.
	 */
	private Map<String, String> mPriceLevelMap = new HashMap<String, String>();
	private void createPriceLevelMap() {
		mPriceLevelMap.put(mContext.getResources().getString(R.string.common_all), mContext.getResources().getString(R.string.common_all));
		
		mPriceLevelMap.put("1", mContext.getResources().getString(R.string.pricelevel1).toLowerCase());
		mPriceLevelMap.put("2", mContext.getResources().getString(R.string.pricelevel2).toLowerCase());
		mPriceLevelMap.put("3", mContext.getResources().getString(R.string.pricelevel3).toLowerCase());
	}
	
	private Map<String, String> mClassificationMap = new HashMap<String, String>();
	/**
	 * Keys "1" to "5" map to a count plus a star label, singular for "1" and plural for the rest;
	 * the "all" label maps to itself.
	 */
	private void createClassificationMap() {
		mClassificationMap.put(mContext.getResources().getString(R.string.common_all), mContext.getResources().getString(R.string.common_all));
		
		mClassificationMap.put("1", "1 " + mContext.getResources().getString(R.string.star));
		mClassificationMap.put("2", "2 " + mContext.getResources().getString(R.string.stars));
		mClassificationMap.put("3", "3 " + mContext.getResources().getString(R.string.stars));
		mClassificationMap.put("4", "4 " + mContext.getResources().getString(R.string.stars));
		mClassificationMap.put("5", "5 " + mContext.getResources().getString(R.string.stars));
	}
		
	}
