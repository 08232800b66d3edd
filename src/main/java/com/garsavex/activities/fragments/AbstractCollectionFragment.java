/*
 * Base fragment for a searchable collection screen. It holds the list adapter, the collection
 * view, the search field and its container, and keeps them in step. Typing in the search field
 * reaches onTextChanged, which passes the text to the subclass's filter; refreshList and
 * setNumberOfDisplayedItems then redraw the collection and the item count line. Subclasses supply
 * the concrete view through getCollectionView and install adapters through setAdapter. View
 * lookups go through mContentView, so they only work once the content view is in place.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.android.bestofberlin.R;

/**
 * T is the item type of the adapter, and the fragment itself is the TextWatcher registered on the
 * search field.
 */
public abstract class AbstractCollectionFragment<T> extends
		AbstractGuideBillingFragment implements TextWatcher {

	/**
	 * Cached by getSearchControlContainer and cleared in onDestroyView along with mCollectionView,
	 * so no view of a destroyed layout is kept.
	 */
	protected ViewGroup mSearchControlContainer = null;
	/**
	 * Owned by the fragment: it is closed and dropped in onDestroyView, and closed in finish.
	 */
	protected AbstractListAdapter<T> mAdapter = null;
	protected EditText mSearchField = null;
	protected AbsListView mCollectionView = null;

	/**
	 * Does nothing without an adapter; otherwise it tells the view the data changed and updates
	 * the count text.
	 */
	protected void refreshList() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			setNumberOfDisplayedItems();
		}
	}

	protected EditText getSearchField() {
		// Captured once so the focus listener below can hide it while the user types and restore
		// its earlier visibility when focus leaves; a container that was INVISIBLE before focus
		// returns to INVISIBLE, not VISIBLE.
		final View lowerContainer = getLowerExtraContainer();

		mSearchField = (EditText) mContentView.findViewById(R.id.WidgetSearchField_text);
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
		// Picks one of two background drawables for the clear button by platform API level;
		// Build.VERSION.SDK is a string, hence Integer.valueOf.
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
				// Emptying the text fires onTextChanged, so the list is filtered with an empty
				// constraint; clearing focus then lets the focus listener restore the lower
				// container and hide the keyboard.
				et.setText("");
				et.clearFocus();
			}
		});
		return mSearchField;
	}

	protected AbstractListAdapter<T> getAdapter() {
		return mAdapter;
	}

	protected abstract void setAdapter(AbstractListAdapter<T> adapter);

	protected void repaint() {
		// Fetches the search field again and empties it, which resets the filter through
		// onTextChanged.
		final EditText et = getSearchField();
		et.setText("");
		et.clearFocus();
	}

	protected abstract AbsListView getCollectionView();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// View references go stale with the destroyed layout, so they are dropped; the focus
		// listener is removed because it holds the lower container.
		mCollectionView = null;
		mSearchControlContainer = null;
		if (mSearchField != null) {
			mSearchField.setOnFocusChangeListener(null);
		}
		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}
	}

	protected ViewGroup getSearchControlContainer() {
		// Looked up only on the first call and then cached; the text field inside it gets its
		// API-level-dependent background on that first lookup.
		if (mSearchControlContainer == null) {
			mSearchControlContainer = (ViewGroup) mContentView
					.findViewById(R.id.AbstractListActivity__SearchControlContainer);
			
			if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR1){
				mSearchControlContainer.findViewById(R.id.WidgetSearchField_text).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_left));
			}else{
				mSearchControlContainer.findViewById(R.id.WidgetSearchField_text).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corners_left_2));
			}
		}
		return mSearchControlContainer;
	}

	protected void hideSearchControls(boolean hide) {
		final int visibility = (hide ? View.GONE : View.VISIBLE);
		getSearchControlContainer().setVisibility(visibility);
	}

	protected boolean isVisibleSearchControls() {
		final View searchControls = getSearchControlContainer();
		int visibility = searchControls.getVisibility();
		return visibility == View.VISIBLE;
	}

	protected void toggleSearchControls() {
		// Flips visibility and moves the keyboard with it: hidden controls become visible and show
		// the keyboard for the search field, while visible ones are hidden along with the
		// keyboard.
		if (isVisibleSearchControls()) {
			hideSearchControls(true);
			hideSoftTouchKeyboard(getSearchField());
		} else {
			hideSearchControls(false);
			showSoftTouchKeyboard(getSearchField());
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke filters at once with the full current text, not just the changed range.
		filter(String.valueOf(s));
	}

	protected abstract void filter(String constraint);

	@Override
	public void finish() {
		if (mAdapter != null) {
			mAdapter.close();
		}
		super.finish();
	}

	protected void setNumberOfDisplayedItems() {
		Context context = this.getApplicationContext();
		TextView itemCount = getItemCountView();
		if (itemCount != null) {
			int numItems = mAdapter.getCount();
			// Example: 3 items shown out of 10 unfiltered gives "3 " plus the items text plus " ("
			// plus the filtered text plus ")"; a count of 1 picks the singular string, and no
			// suffix appears when the unfiltered count is -1 or equals the shown count.
			final CharSequence items = (numItems == 1 ? context.getText(R.string.common_item) : context.getText(R.string.common_items));
			final String message = String.format("%d %s%s", numItems,
					items, (mAdapter.getUnfilteredCount() != -1 && mAdapter.getUnfilteredCount() != numItems) ? " ("
							+ context.getText(R.string.common_filtered) + ")"
							: "");
			itemCount.setText(message);
		}
	}

	/**
	 * Controls visibility of empty list message.
	 * 
	 * @param empty
	 *            True if list is empty, false otherwise
	 * @param resId
	 *            Layout resource inflated into the empty list container if the list is empty
	 */
	protected void handleEmptyList(boolean empty, int resId) {
 		// The layout in resId is inflated into this container each time the list is reported
 		// empty; the item count is hidden while the empty message shows and shown again otherwise.
 		final RelativeLayout favoritesEmptyLayout 
 		 = (RelativeLayout) findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer);
		
		if (empty) {
			inflate(getLayoutInflater(), resId, favoritesEmptyLayout);
			favoritesEmptyLayout.setVisibility(View.VISIBLE);
			hideItemCountContainer(true);
		} else {
			//Remove the empty note
			favoritesEmptyLayout.setVisibility(View.GONE);
			hideItemCountContainer(false);
		}
	}

	public TextView getItemCountView() {
		// Looked up on every call rather than cached; findViewById gives null when the layout
		// lacks this id, which setNumberOfDisplayedItems checks for.
		return (TextView) mContentView.findViewById(R.id.AbstractListActivity__ItemCount);
	}

	protected void hideItemCountContainer(boolean hide){
		Log.e("garsavex", "DDEBUG: hideItemCount: " + hide);
		if(hide){
			getItemCountView().setVisibility(View.GONE);
		}
		else
		{
			getItemCountView().setVisibility(View.VISIBLE);
		}
	}
}
