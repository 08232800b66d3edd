/*
 * Grid form of the collection fragment: it inflates a grid layout, binds adapters to its GridView
 * and registers itself for item clicks. onCreateView sets the layout first and only then looks up
 * the grid and the search field, since every lookup goes through mContentView. The search field is
 * found inside the grid's own search container, which is looked up again on every call instead of
 * being cached. An empty setNumberOfDisplayedItems switches the item count line off, so filtering
 * and refreshing only redraw the grid.
 */
package com.garsavex.activities.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.android.bestofberlin.R;

public abstract class AbstractGridFragment<T> extends AbstractCollectionFragment<T> implements AdapterView.OnItemClickListener {
	
	private FrameLayout mGridViewHeaderContainer;

	protected void setAdapter(AbstractListAdapter<T> adapter) {
		// Closes the previous adapter before replacing it, then binds the new one to the grid and
		// refreshes. A NullPointerException here, for example when the grid can't be found, is
		// only printed, and mAdapter keeps the new adapter even then.
		if (mAdapter != null) {
			mAdapter.close();
		}
		mAdapter = adapter;

		try{
			getCollectionView().setAdapter(mAdapter);
			refreshList();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	protected abstract void onListItemClick(int position);

	/**
	 * Left empty so grids show no item count text, although refreshList and filter still call it.
	 */
	@Override
	public void setNumberOfDisplayedItems(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout must be set before the lookups below, which all search mContentView;
		// getCollectionView also registers this fragment as the grid's click listener.
		setMainContentView(getCollectionViewResourceId());
		getCollectionView();
		getSearchField();		
		return mContentView;
	}

	public GridView getCollectionView() {
		// Looked up once; the cast expects the view with this id to be a GridView.
		if (mCollectionView == null) {
			mCollectionView = (GridView) mContentView.findViewById(R.id.AbstractGridActivity__GridView);
			mCollectionView.setOnItemClickListener(this);
		}
		return (GridView) mCollectionView;
	}
	
	public FrameLayout getGridViewHeaderContainer(){
		if(mGridViewHeaderContainer == null){
			mGridViewHeaderContainer = (FrameLayout)mContentView.findViewById(R.id.GridView_HeaderContainer);
		}
		return mGridViewHeaderContainer;
	}
	
	protected void filter(String constraint) {
		// Skipped while no adapter is set; the adapter applies the constraint itself.
		if (mAdapter != null) {
			mAdapter.filter(constraint);
			setNumberOfDisplayedItems();
		}
	}

	/**
	 * Subclasses can override this to use another layout, as long as it holds the view ids looked
	 * up here.
	 */
	protected int getCollectionViewResourceId() {
		return R.layout.common_abstract_grid_layout;
	}
	
	@Override
	protected ViewGroup getSearchControlContainer() {
		// Unlike the base class, this looks the container up and resets the text field background
		// on every call.
		mSearchControlContainer = (ViewGroup) mContentView.findViewById(R.id.AbstractGridActivity__SearchControlContainer);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR1){
			mSearchControlContainer.findViewById(R.id.WidgetSearchField_text).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_left));
		}else{
			mSearchControlContainer.findViewById(R.id.WidgetSearchField_text).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_left_2));
		}
		return mSearchControlContainer;
	}

	@Override
	protected EditText getSearchField() {
		final View lowerContainer = getLowerExtraContainer();

		// Found inside the grid's search container rather than anywhere in mContentView, while the
		// clear button below is still looked up in the whole content view.
		mSearchField = (EditText) getSearchControlContainer().findViewById(R.id.WidgetSearchField_text);
		mSearchField.addTextChangedListener(this);
		mSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			private int mPreviousVisibility = View.VISIBLE;

			public void onFocusChange(View v, boolean hasFocus) {
				if (lowerContainer != null) {
					if (hasFocus) {
						mPreviousVisibility = lowerContainer.getVisibility();
						lowerContainer.setVisibility(View.GONE);
					} else {
						lowerContainer.setVisibility(mPreviousVisibility);
						hideSoftTouchKeyboard(mSearchField);
					}
				}
			}
		});

		Button clearButton = (Button)mContentView.findViewById(R.id.WidgetSearchField_clear_button);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR1){
			clearButton.findViewById(R.id.WidgetSearchField_clear_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_right_two));
		}else{
			clearButton.findViewById(R.id.WidgetSearchField_clear_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_right_two_2));
		}
		
		//Clear button listener
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = mSearchField;
				et.setText("");
				et.clearFocus();
			}
		});
		return mSearchField;
	}
	
	@Override
	protected void hideSearchControls(boolean hide) {
		final int visibility = (hide ? View.GONE : View.VISIBLE);
		getSearchControlContainer().setVisibility(visibility);
	}
	

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		filter(String.valueOf(s));
	}

}
