package com.garsavex.activities.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.adapters.GuideListAdapter;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.SortFilterLocationsWheel;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SortItem;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.SearchGuideRequest;
import com.garsavex.network.api.SearchGuideResponse;
import com.garsavex.view.filtering.OnFilterHideListener;
import com.garsavex.view.filtering.SSCFilterViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment shown in a fragment tab listing all guides without any filtering criteria.
 */
public class SearchFragment extends AbstractListFragment<Guide> implements TabsAdapter.PageFragmentSelectedListener, OnFilterHideListener {
	/////////////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * Number of guides in the unfiltered list.
	 */
	private int mUnfilteredCount;
	
	/**
	 * What kind of usage we wish to accept.
	 */
	private LoginFragment.UsageType mUsageType;
	
	/**
	 * Container for the uses left notifications shown as list header.
	 */
	private LinearLayout mUsesLeftNotificationContainer;
	
	/**
	 * The list of all guides.
	 */
	private List<TransientGuide> mGuides = null;
	
	/**
	 * The reload button.
	 */
	private Button mReloadBtn = null;
		
	/**
	 * This variable is used to remember that, while this page is shown, the dialog
	 * should be displayed.
	 */
	private Runnable mLoadDialog = null;
	
	/**
	 * Tells whether this particular fragment page is currently displayed or not (if false, it's working in the background).
	 */
	private boolean mIsShowing = false;

	/**
	 * Once the list respond, this function is to display the list.
	 */
	private ConnectionListener<SearchGuideResponse> mResponseListener = new ConnectionListener<SearchGuideResponse>() {
		@Override
		public void onStart(Request<SearchGuideResponse> p_request) {
			// Nothing to do ATM.
		}

		/**
		 * Called after a successful request
		 */
		@Override
		public void onFinish(Request<SearchGuideResponse> p_request, SearchGuideResponse p_result) {
			// A null response and a response with no guides are treated the same: both fall back
			// to the cached list below.
			mGuides = (p_result != null) ? p_result.getGuides() : null;

			if (mGuides != null && mGuides.size() > 0) {
				// The cache is written only for a non-empty list, so an empty response never
				// overwrites a list saved earlier.
				FileHelper.writeObject(mGuides,
						new File(getActivity().getFilesDir().getAbsolutePath() + "guideList.bin"));
				
				runOnUiThread(new Runnable() {
					public void run() {
						displayList();
						if(mPackageDealsEnabled) {
							fetchUsesLeft();
						}
						showLoading(false, View.GONE);
					}
				});
			} else {
				// Cached list from an earlier successful request. Unlike the network path, no
				// uses-left fetch is started here.
				mGuides = (List<TransientGuide>) FileHelper.loadObject(new File(getActivity().getFilesDir().getAbsolutePath() + "guideList.bin"));
				if (mGuides != null) {
					Log.i("garsavex", "guidelist:" +mGuides.toString());
					runOnUiThread(new Runnable() {
						public void run() {
							displayList();
							showLoading(false, View.GONE);
						}
					});
				} else{
					// The server message may be null or empty. In that case no info is shown.
					final String msg = (p_result != null) ? p_result.getMessage() : null;
					Log.v("SUCCESSFUL BUT EMPTY", String.valueOf(p_result));
					// UI work is deferred through setLoadingDialog so it only runs while this page
					// is shown. Otherwise it waits for onPageShown.
					setLoadingDialog(new Runnable() {
						public void run() {
							showLoading(false, View.VISIBLE);
							mReloadBtn.setOnClickListener(SearchFragment.this);
							if (!TextUtils.isEmpty(msg)) {
								showInfo(msg);
							}
						}
					});
				}
			}
		}

		@Override
		public void onError(Request<SearchGuideResponse> p_request, Exception p_exception) {
			Log.e("garsavex", "Search guide request failed", p_exception);
			
			// An error shows the reload button and hides the list (VISIBLE is passed as the reload
			// button visibility).
			setLoadingDialog(new Runnable() {
				public void run() {
					showError(getString(R.string.common_network_error));
					showLoading(false, View.VISIBLE);
					mReloadBtn.setOnClickListener(SearchFragment.this);
				}
			});
		}

		@Override
		public void onCancel(Request<SearchGuideResponse> p_request) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Show the refresh button.
					showLoading(false, View.VISIBLE);
					mReloadBtn.setOnClickListener(SearchFragment.this);
				}
			});
		}
	};
	
	/////////////////////////////////////////////////////////////////////
	// Overriding from class Fragment:
	/////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);	    
		Log.i("garsavex", "SearchFragment - oncreateview");
		getListView().setContentDescription("SearchFragment_ListView");
		// Get the type that will decide from which activity we are created.
        mUsageType = (LoginFragment.UsageType) getArguments().getSerializable("AbstractActivityKey_UsageType");
        
        hideSearchControls(false);
        // Set up the search field hint and the reload button:
        decorateWidgets();
        
        TitleBarDecoration titleBarDecoration = new TitleBarDecoration();
        titleBarDecoration.setUpperText(getString(R.string.tabbar_name_allguides_tag));
        titleBarDecoration.setLowerText(getString(R.string.titlebar_name_allguides));
        decorateTitleBar(titleBarDecoration);

        // set the text for the sorting button in title bar
        TextView sortText = (TextView) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconText);
	    sortText.setText(R.string.tabbar_name_sort);
        View sortButton = getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer);
        sortButton.setVisibility(View.VISIBLE);
        sortButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        toggleSortControls();				
			}
		});
	     
	    mContentView.findViewById(R.id.AbstractActivity__TitleBar_Button).setOnClickListener(this);
	    
	    // Startup notifications are shown only when this fragment is the first displayed screen.
	    if (mUsageType == LoginFragment.UsageType.FirstDisplayedActivity) {
	    	showStartupNotifications(true, true);
	    }

	    return mContentView;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryHelper.onViewChange(getActivity(),getActivity().getClass().getName(),null,null);		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clearing these fields makes the next view creation load the guides again through
		// doResume.
		mAdapter = null;
		mReloadBtn = null;
		mGuides = null;
		mUsesLeftNotificationContainer = null;
	}
	
	@Override
	public void onResume() {
		Log.i("garsavex", "SearchFragment - onResume");
		// Show the reload button as long as no guide list is available.
		if (mGuides == null || mGuides.size() == 0 ) {
			// While no guides are available the reload button stays visible, even before doResume
			// decides what to load.
			mReloadBtn.setVisibility(View.VISIBLE);
		}
		doResume();
		super.onResume();
	}

	/**
	 * Executed in onResume() -- main purpose: wrapping up the code
	 */
	private void doResume() {
		// Only set the list again if it wasn't displayed already.
		Adapter adapter = getListView().getAdapter(); 
		// The list is rebuilt only when no adapter is set or the adapter is empty, so resuming
		// does not reset a sorted or filtered list.
		if( adapter == null || adapter.isEmpty() ) {
			// A null list means nothing has been loaded since the view was created, so a network
			// request is made. Otherwise the list in memory is shown again.
			if (mGuides == null) {
				refreshGuideList();
			} else {
				displayList();
			}
		}
		
		if (mPackageDealsEnabled) {
			fetchUsesLeft();
		}
	}
	
	//////////////////////////////////////
	// Implementation of PageFragment listener
	
	@Override
	public synchronized void onPageShown() {
		mIsShowing = true;
		
		// Do we need to display the load dialogue?
		if (mLoadDialog != null) {
			// The pending runnable runs once and is cleared, so showing the page again does not
			// repeat it.
			runOnUiThread(mLoadDialog);
			mLoadDialog = null;
		}
		
		if (mPackageDealsEnabled) {
			fetchUsesLeft();
		}
	}
	
	@Override
	public synchronized void onPageBackground() {
		mIsShowing = false;
	}
	
	/////////////////////////////////////////////////////////////////////
	// Common functions
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * Show the loading dialog or postpone it until we are visible.
	 * @param dialog - A runnable (i.e. function) that should be invoked when needed.
	 */
	private synchronized void setLoadingDialog(Runnable dialog) {
		// Synchronized with onPageShown/onPageBackground, so a runnable is either run now or
		// stored, and never dropped between the check and the store.
		if (mIsShowing) {
			runOnUiThread(dialog);
		} else {
			// Only one pending runnable is kept. A later call replaces an earlier one that was
			// never shown.
			mLoadDialog = dialog;
		}
	}
	
	/**
	 * Start a new request to list all available guides
	 */
	private void refreshGuideList() {
		// The button is wired here, but showLoading below hides it while the request is running.
		mReloadBtn.setVisibility(View.VISIBLE);
		mReloadBtn.setOnClickListener(this);
		
		SearchGuideRequest request = new SearchGuideRequest(getApplicationContext(), getLanguage(), null);
		showLoading(true, View.GONE);
		getAsync(request, mResponseListener);
	}

	/**
	 * Invoked whenever we wish to switch between the loading dialog.
	 * @param p_loading - Tells whether the loading icon should be displayed or not.
	 * @param p_visibility - One of View.GONE, View.VISIBLE, View.INVISIBLE that will come into the 
	 * 			reload button's visibility.
	 */
	private void showLoading(boolean p_loading, int p_visibility) {
		// Should we show the loading message?
		if (p_loading) {
			mContentView.findViewById(R.id.AbstractListActivity__Loading).setVisibility(View.VISIBLE);
		}
		// Or can we remove it?
		else {
			mContentView.findViewById(R.id.AbstractListActivity__Loading).setVisibility(View.GONE);
			// Dismissing the waiting dialog as well ends every kind of loading indicator together.
			dismissWaitingDialog();
		}
		
		// Show the list only when loading is done and the reload button is hidden.
		if ((p_visibility == View.GONE && !p_loading)) {
			mContentView.findViewById(R.id.AbstractListActivity__ListView).setVisibility(View.VISIBLE);
		} else if ((p_visibility != View.GONE || p_loading)) {
			mContentView.findViewById(R.id.AbstractListActivity__ListView).setVisibility(View.GONE);
		}
		
		mReloadBtn.setVisibility(p_visibility);
	}
	
	/**
	 * This function will create a new GuideListAdapter, set its data source etc., and pass
	 * it to our current ListView.
	 */
	private void displayList() {
		
		if (mGuides != null  && mGuides.size() > 0) {
			// The reload button is hidden only for a non-empty list.
			mReloadBtn.setVisibility(View.GONE);
		}
		
		GuideListAdapter adapter = prepareListAdapter(GuideListAdapter.class);
		adapter.setShowNearestGuide(true);
		adapter.setDataSource(mGuides);
		adapter.setLayoutInflater(getLayoutInflater());
		
		// set initial unfiltered count
		mUnfilteredCount = mGuides.size();
		adapter.setUnfilteredCount(mUnfilteredCount);
		
		getListView().setOnScrollListener(adapter);
		adapter.setIsDownloadedList(true);
		setAdapter(adapter);
		
		// Re-applies the current search text to the new adapter so a rebuild keeps the user's
		// filter.
		mAdapter.filter(getSearchField().getText().toString());
		
		manageSearchBarVisiblity();
	}

	/**
	 * Whenever we click on a list item in our list.
	 */
	@Override
	protected void onListItemClick(int position) {
		mPromotedPackageDeal = deserializePromotedPackageDeal();
		
		Guide guide;
		GuidePurchaseState guidePurchaseState = null;
		try {
			// getItemPosition maps the list position to a data index and throws for section
			// headers. Clicks on headers are ignored.
			guide = (Guide) getAdapter().getItem(((GuideListAdapter) getAdapter()).getItemPosition(position));
		} catch(GuideListAdapter.SectionHeaderClickedException e) { 
			return;
		}

		try {
			// If the purchase info cannot be read, the state stays null and the click falls
			// through to the download branch.
			guidePurchaseState = (GuidePurchaseState) getDatabaseManager().getGuide(guide).getPurchaseInfo().first();
		} catch (Exception e) {
			Log.e("garsavex", "Could not retrieve guide purchase info for guide: " + guide.getName());
		}
				
		if (this.getResources().getBoolean(R.bool.is_garsavex_miniapp)) {
			Intent intent;
			Guide currentGuide = DataController.getInstance().getCurrentGuide();
			// In the mini app, tapping the guide that is already current opens my guides. Any
			// other guide goes to data management.
			if(currentGuide != null && currentGuide.getLocationId() == guide.getLocationId()){
                intent = ActivityHelper.createMyGuidesIntent(this);
			} else {
				intent = ActivityHelper.createDataManagementIntent(getActivity(), guide, guide.getName());
			}
			startActivity(intent);
			return;
			
		} else if (guidePurchaseState != null && (guidePurchaseState.getState() == GuidePurchaseState.PurchaseState.BASIC_FREE || guidePurchaseState.getState() == GuidePurchaseState.PurchaseState.PREVIEW || guidePurchaseState.getTimestampGuide() != null )) {
			if (guidePurchaseState.getLanguage().equals(getLanguage())) {
				// The guide is available in the current language, so open it.
				startActivity( ActivityHelper.createCoverflowIntent(this, guide) );
			} else {
				// Start download
				Log.v("garsavex", "DDEBUG: clicked on guide in search fragment, start to download");
				UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
				// Set before the download starts so the guide opens once the download completes.
				usp.setOpenGuideAfterDownload(true);
				startDownload(guide, true);
			}
		
		} else {
			// Start download and when done switch to container guide screen
			Log.v("garsavex", "DDEBUG: clicked on guide in search fragment, start to download");
			UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
			usp.setOpenGuideAfterDownload(true);
			startDownload(guide, true);
		}
	}
	
	/**
	 * Sets the hint of the search bar and sets up the reload button.
	 */
	private void decorateWidgets() {
		((EditText) findViewById(R.id.WidgetSearchField_text)).setHint(R.string.view_search_hint);
		
		mReloadBtn = (Button)findViewById(R.id.AbstractListActivity__ButtonReload);
	    mReloadBtn.setOnClickListener(this);
	}
	
	@Override
	public void setNumberOfDisplayedItems() {
		// Not needed in this fragment.		
	}
	
	/**
	 * This function is here for implementing the OnClickListener "interface" - the superclass contains
	 * base functionality for handling other type of input.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AbstractListActivity__ButtonReload: refreshGuideList(); break;
		// Rebuilding from mGuides drops any sort order applied through SearchTask.
		case R.id.AbstractActivity__TitleBar_Button: 
			if (mGuides != null) {
				displayList();
			}
			break;
		case R.id.ssc_filter_category_layout: toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Category); break;
		case R.id.ssc_filter_sort_layout: toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Sort); break;
		default: super.onClick(v);
		}
	}
	
	@Override
	public void refreshAfterPurchase(int locationId) {
		//do nothing
	}
	
	@Override
	public boolean onBackPressed() {
		boolean consumeBackPressed = true;
		// Closing the open sort bar consumes the back press instead of passing it to the
		// superclass.
		if(getExtraSearchBarIsDisplayed()) {
			toggleSortControls();
		} else {
			consumeBackPressed = super.onBackPressed();
		}
		return consumeBackPressed;
	}
	
	@Override
	public boolean onSearchRequested() {
		if (getResources().getBoolean(R.bool.enable_search_bar_on_all_guides_screen)) {
			toggleSearchControls();
		}
		// The search key is always reported as handled, even when the search bar is disabled.
		return true;
	}
	
	private void toggleSortControls(){
		LinearLayout sortBarContainer = (LinearLayout) findViewById(R.id.SSCList__FilterBarContainer);
		if(getExtraSearchBarIsDisplayed()) {
			sortBarContainer.removeAllViews();
			sortBarContainer.setVisibility(View.GONE);
			hideSearchControls(false);
			setExtraSearchBarIsDisplayed(false);
		} else {
			// With no guides the toggle does nothing, and the bar stays marked as hidden.
			if(mGuides != null && mGuides.size() > 0) { // only show sort and filter controls if the listview is not empty
				// The filter view is built once and reused. It is added at index 0 on every show
				// and removed again by removeAllViews on hide.
				if (sscFilterView == null) {
					sscFilterView = buildFilterView();
					sscFilterView.setOnFilterHideListener(this);
					sscFilterView.getView().findViewById(R.id.SSCFilter__ResetFilter).setVisibility(View.GONE);
				}
				View filterGridContainer = sscFilterView.getView();	
				sortBarContainer.addView(filterGridContainer, 0);
				sortBarContainer.setVisibility(View.VISIBLE);
				setExtraSearchBarIsDisplayed(true);
				hideSearchControls(true);
			}
		}
	}
	
	private SSCFilterViewController sscFilterView;

	private SSCFilterViewController buildFilterView() {
		// No hardfacts are passed in, and Votes is given as the sort option.
		List<SSCFilterItemContainer> hardfacts = new ArrayList<SSCFilterItemContainer>();
		SSCFilterViewController filterView = new SSCFilterViewController(getActivity(), getLayoutInflater());
		filterView.setDistinctHardfacts(hardfacts, SortItem.SortOptions.Votes);
		filterView.setOnSubmitListener(new SortFilterLocationsWheel() {
			@Override
			public void onSubmit(List<SortItem> sortItems, List<SSCFilterItemContainer> filterItemContainers, boolean requiresLocation) {
				// Sorting runs off the UI thread. The result replaces only the adapter's data
				// source.
				SearchTask task = new SearchTask();
				task.execute(sortItems);
			}
		});
		this.repaint();
		return filterView;
	}
	
	@Override
	public void onFilterHide(SSCFilterViewController filterViewController) {
		// when the user taps the back button in the SSC view
		toggleSortControls();
	}
	

	@Override
	public void addUsesLeftNotifications(final ArrayList<String> notifications) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (notifications !=null && !notifications.isEmpty()) {
					if (mUsesLeftNotificationContainer == null) {
						// create layout for uses left notifications and add it at the top of the list view
						mUsesLeftNotificationContainer = (LinearLayout) SearchFragment.this.inflate(getLayoutInflater(), R.layout.uses_left_notifications_container, null);
						// The adapter is detached while the header is added and then set again. On
						// older Android versions addHeaderView throws once an adapter is set.
						getListView().setAdapter(null);
						getListView().addHeaderView(mUsesLeftNotificationContainer, null, false);
						getListView().setAdapter(mAdapter);
					}
					mUsesLeftNotificationContainer.removeAllViews();
					mUsesLeftNotificationContainer.setVisibility(View.VISIBLE);
					for (String notification : notifications) {
						View bubble = getLayoutInflater().inflate(R.layout.uses_left_notification_bubble, null);
						TextView message = (TextView) bubble.findViewById(R.id.UsesLeftNotification_Message);
						message.setText(notification);
						mUsesLeftNotificationContainer.addView(bubble);
					}
				} else if (mUsesLeftNotificationContainer != null && getNetworkManager().getStatus(getActivity()) == NetworkManagerInterface.Status.ONLINE) {
					mUsesLeftNotificationContainer.removeAllViews();
					mUsesLeftNotificationContainer.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		super.onFocusChange(v, hasFocus);
		// Nothing happens unless the header exists and holds at least one notification.
		if (v.equals(getSearchField()) && mUsesLeftNotificationContainer != null && mUsesLeftNotificationContainer.getChildCount() > 0) {
			if (hasFocus) {
				// remove the header when the searchfield has focus
				getListView().removeHeaderView(mUsesLeftNotificationContainer);
				mUsesLeftNotificationContainer.setVisibility(View.GONE);
			} else {
				mUsesLeftNotificationContainer.setVisibility(View.VISIBLE);
				getListView().setAdapter(null);
				getListView().addHeaderView(mUsesLeftNotificationContainer, null, false);
				getListView().setAdapter(mAdapter);
			}
		}
	}
	
	/**
	 * Hides the search and sort controls for short lists (less than 5 guides).
	 */
	private void manageSearchBarVisiblity() {
		// The threshold is five: four guides hide the search and sort controls, five show them.
		if (mAdapter.getUnfilteredCount() < 5) {
			hideSearchControls(true);
			getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer).setVisibility(View.GONE);
		} else {
			hideSearchControls(false);
			getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconContainer).setVisibility(View.VISIBLE);
		}
	}
	
	public class SearchTask extends AsyncTask<List<SortItem>, Void, List<? extends TransientGuide>>{
		ProgressDialog waitingDialog;
		@Override
		protected List<? extends TransientGuide> doInBackground(
				List<SortItem>... params) {
			// The full list in mGuides is always sorted, never the previous result, so sorts do
			// not stack.
			List<? extends TransientGuide> newList = ModelHelper.sortList(mGuides, params[0], getLanguage(), ModelHelper.FILTER_DISTANCE_ALL);
			
			return newList;
		}
		@Override
		protected void onPreExecute() {
			Context context = getActivity();
			waitingDialog =  ProgressDialog.show(context,
					context.getResources().getText(R.string.dialog_wait_title), 
					context.getResources().getText(R.string.dialog_wait_text), true);
		}
		@Override
		protected void onPostExecute(List<? extends TransientGuide> filteredList) {
			AbstractListAdapter<Guide> newAdapter = getAdapter();
			newAdapter.setLayoutInflater(getLayoutInflater());
			newAdapter.setDataSource(filteredList);// <-- modify the adapters data source not mGuides otherwise we
			// lose the unfiltered list and cannot revert to it.
			newAdapter.setListView(getListView());
			// Keeps the count of the full list rather than the size of the sorted result.
			newAdapter.setUnfilteredCount(mUnfilteredCount);
			setAdapter(newAdapter);
			// The dialog is dismissed only after the new data source is set.
			waitingDialog.dismiss();
		}

		
	}
	private class ListPhotoDownloadThread extends Thread {
		/**
		 * Number of list images fetched before the list is first displayed.
		 */
		public static final int PHOTOS_TO_PREFETCH = 15;
   	 	
   	 	@Override
   	 	public void run() {
   	 		// One iterator is shared by both fetchBulk calls. The second call continues after the
   	 		// prefetched items: with 15 prefetched, guides 1–15 come first, then 16 onwards.
   	 		Iterator<TransientGuide> it = mGuides.iterator();
   	 		
   	 		// Fetch the first images first.
   	 		fetchBulk(it, PHOTOS_TO_PREFETCH);
   	 		
   	 		// NOW it might be a good idea to have the list displayed.
   	 		runOnUiThread(new Runnable() {
   	 			@Override
   	 			public void run() {
	   	 			displayList();
	   	 			showLoading(false, View.GONE);
   	 			}
   	 		});
   	 		
   	 		// Finally dl all guide photos.
   	 		fetchBulk(it, Integer.MAX_VALUE);
   	 	}
   	 	
   	 	private void fetchBulk(Iterator<TransientGuide> it, int p_maxElements) {
   	 		// Try and fetch the photos for all guides.
			try {
				int counter = 0;
   	 			// hasNext is checked before the counter, so no element is consumed past the limit.
   	 			// With a limit of 15, exactly 15 are fetched when enough guides exist.
   	 			while (it.hasNext() && counter++ < p_maxElements) {
   	 				TransientGuide guide = it.next();
   	 				// Download the small image that's used in the list view.
   	 				getPhotoManager().fetch(getApplicationContext(), guide.getLocationId(),
   	 						GuideListAdapter.GUIDE_LIST_IMAGE_FORMAT);
   	 			}
			} catch (Exception e) {
				Log.e("garsavex", "could not download all guide photos", e);
			}
   	 	}
   }

}
