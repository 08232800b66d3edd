/*
 * Shows a guide's chapter tree as a list, one level at a time, with a banner ad, a filter and sort
 * bar, and lower map and AR buttons. The argument bundle supplies the guide, an optional chapter
 * to start from and a preselected sort option. onCreateView and onNewIntent set mParentChapter and
 * call displayCurrentData. That method either opens another screen for the chapter and steps
 * mParentChapter back to its parent, or loads the chapter's children into the shared adapter
 * through displayData. List clicks move mParentChapter down a level, back presses move it up until
 * the activity finishes, and filter submissions run an SSCSearch on a SearchTask whose result
 * replaces the adapter's data; mParentChapter is the state all of these paths read and write.
 */
package com.garsavex.activities.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.garsavex.DataController;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.adapters.ServerSideChapterAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.OrderByFields;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.OptionsMenuHelper;
import com.garsavex.helpers.SSCSearch;
import com.garsavex.helpers.SSCSearchFavoritePlaces;
import com.garsavex.helpers.SortFilterLocationsWheel;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.FactType;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.HardfactValue;
import com.garsavex.models.Location;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFilter;
import com.garsavex.models.SortItem;
import com.garsavex.models.Texts;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.userdata.UserData;
import com.garsavex.view.filtering.OnFilterHideListener;
import com.garsavex.view.filtering.SSCFilterViewController;

import java.util.ArrayList;
import java.util.List;

/*
 * This is the main Base view of the application connected to the Server
 *
 */
public class ServerSideChapterFragment extends AbstractListFragment<ServerSideChapter> implements
		AdListener, OnFilterHideListener {

	/**
	 * Runs one SSCSearch off the UI thread while an indeterminate wait dialog is shown, then puts
	 * the search result into the list adapter.
	 */
	private class SearchTask extends
			AsyncTask<SSCSearch, Void, List<? extends ServerSideChapter>> {
		ProgressDialog waitingDialog;

		@Override
		protected List<? extends ServerSideChapter> doInBackground(SSCSearch... search) {
			// Only the first search is run; each execute call in this class passes exactly one
			// SSCSearch.
			return search[0].doSearch();
		}

		@Override
		protected void onPreExecute() {
			Context context = getActivity();
			waitingDialog = ProgressDialog.show(context,
					context.getResources().getText(R.string.dialog_wait_title),
					context.getResources().getText(R.string.dialog_wait_text), true);
		}

		/**
		 * Overrides AsyncTask's UI-thread callback. The adapter gets the filtered list as its
		 * data, but its unfiltered count stays at mUnfilteredCount from the last full load rather
		 * than the filtered size. The wait dialog is dismissed only after the new adapter is set.
		 */
		protected void onPostExecute(List<? extends ServerSideChapter> filteredList) {
			ServerSideChapterAdapter newAdapter = getListAdapter();
			newAdapter.setLayoutInflater(getLayoutInflater());
			newAdapter.setDataSource(filteredList);
			newAdapter.setListView(getListView());
			newAdapter.setUnfilteredCount(mUnfilteredCount);
			getListView().setOnScrollListener(newAdapter);
			setAdapter(newAdapter);
			waitingDialog.dismiss();
		}

	}// SearchTask

	/**
	 * Bundle keys read in onCreateView and onNewIntent for the guide, the chapter to open and the
	 * preselected sort option.
	 */
	public static final String KEY_GUIDE = "ServerSideChapterActivity__Key_GUIDE";
	public static final String KEY_SERVER_SIDE_CHAPTER = "ServerSideChapterActivity__Key_NextSSC_TO_SHOW";
	public static final String KEY_ORDER_TYPE = "ServerSideChapterActivity__Order_Type";

	/** sleep time for POI list interstitial */
	public static final int OPEN_POI_INTERSTITIAL_TIMEOUT = 1500;

	/**
	 * mAd is set only in onReceiveAd, and setupLowerExtraContainer adds mAdView to the layout only
	 * once mAd is non-null, so the banner appears only after an ad has arrived.
	 */
	private Ad mAd;
	private AdView mAdView;

	/** Parent top level Chapter to show */
	protected ServerSideChapter mParentChapter = null;
	/** Guide the parent chapter belongs to */
	protected Guide mGuide = null;

	// used for setting the title bar texts
	protected String upperText = null;
	/**
	 * upperText and lowerText are set by displayCurrentData, displayMainScreen and onResume and
	 * then passed to displayData for the title bar.
	 */
	protected String lowerText = null;

	/** Animation helper */
	private Animation mSlideInAnimation = null;
	/**
	 * The slide-out field holds the slide_in_left animation and is used when moving back up a
	 * level in onBackPressed.
	 */
	private Animation mSlideOutAnimation = null;

	/**
	 * Cached filter bar controller: it is built on the first open of the filter bar and reused
	 * afterwards. onBackPressed sets it to null so that the next level builds a new one with its
	 * own filter options.
	 */
	private SSCFilterViewController sscFilterView = null;

	/** Date when the interstitial was started */
	protected long mInterstitialLoadStartTime = 0;

	/** flag, if interstitial will be shown before poi list */
	protected boolean mEnablePrePOIListInterstitial = false;

	/** Reference to the sort button view */
	private View mSortButton = null;
	/** Stores view which currently has the selected background state */
	private View mPressedIconContainer = null;

	/**
	 * Size of the list last passed to displayData; SearchTask reuses it so filtered results still
	 * carry the full count.
	 */
	protected int mUnfilteredCount;

	/**
	 * Sort option from the arguments bundle. It is applied on the first display and handed to the
	 * filter view so the sort selector starts on it.
	 */
	private SortItem.SortOptions mPreselectedSortOption;

	/** View for lower controls */
	protected View mLowerButtonContainer = null;

	/**
	 * Overload used by clicks, back presses and resets; it passes Invalid so no preselected sort
	 * is applied.
	 */
	protected void displayCurrentData(Animation slideAnimation, int currentSpecificChapterIndex) {
		displayCurrentData(slideAnimation, currentSpecificChapterIndex, SortItem.SortOptions.Invalid);
	}

	/**
	 * show data for current ServerSideChapter
	 */
	@SuppressWarnings("unchecked")
	private void displayCurrentData(Animation slideAnimation, int currentSpecificChapterIndex,
			SortItem.SortOptions preselectedSortOption) {
		// Chooses what the current mParentChapter means. A null chapter shows the guide's top
		// level. A gallery, a leaf or a single child of a handled type opens another screen and
		// returns early without calling displayData, resetting mParentChapter to its parent so the
		// list stays on the level it was on. Any other chapter lists its children. Exceptions are
		// only logged, so a failure leaves the list as it was.
		try {
			// if no parent category is set, we are on the main level
			List<? extends ServerSideChapter> data = null;
			if (mParentChapter == null) {
				data = displayMainScreen();
			} else // We are NOT on the main screen
			{
				FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), mGuide,
						mParentChapter);
				// The banner is reloaded before any of the early returns below, so even a hand-off
				// to another screen requests a new ad for this chapter.
				setupBannerAd();

				// Setting Titles for Title Bar
				upperText = mGuide.getName();
				lowerText = mParentChapter.getTitle();

				// handle galleries
				if (mParentChapter.getItemType() == ServerSideChapter.ListItemType.GalleryParentItem) {
					ViewHelper.showSSCGallery(getActivity(), mParentChapter);
					// The gallery opens in its own screen, so the list stays on the parent level.
					mParentChapter = mParentChapter.getParentChapter();
					return;
				}

				// handle leaf chapter
				if (!mParentChapter.hasChildren()) {
					// A chapter with no children opens the POI screen. With an introduction
					// chapter, that chapter is opened at location id 0. Without one, the parent's
					// children are replaced by what the adapter currently shows, so the POI screen
					// pages through the same sorted or filtered order at the clicked index.
					ServerSideChapter parent = mParentChapter.getParentChapter();
					if (mParentChapter.hasIntroductionChapter()) {
						ViewHelper.showPoiActivity(getActivity(), mGuide, currentSpecificChapterIndex,
								mParentChapter.getIntroductionChapter(), 0);
					} else {
						// don't rely on any database data after pressing the backbutton
						parent.setChildChapters(getCurrentChildChapters());
						ViewHelper.showPoiActivity(getActivity(), mGuide, currentSpecificChapterIndex,
								parent, mParentChapter.getLocationId());
					}
					mParentChapter = parent;
					return;
				}

				// if there is only one child chapter, we show this child chapter
				// directly without displaying its parent
				if (mParentChapter.getPossibleChildCount() == 1) {
					ServerSideChapter child = mParentChapter.getChildChapters().get(0);
					if (child != null) {
						ServerSideChapter.ListItemType childItemType = child.getItemType();
						switch (childItemType) {
							case WebViewItem:
								ViewHelper.showLocationChapter(getActivity(),
										child.getChapter(getLanguage(), 1), true);
								mParentChapter = mParentChapter.getParentChapter();
								return;
							case EssentialsTextItem:
								Location location = child.getLocation();
								Texts texts = null;
								// If the texts cannot be loaded, no screen opens, but the level
								// still steps back to the parent below.
								try {
									texts = location.getTexts(child.getLanguage());
								} catch (Exception e) {
									Log.e("garsavex", "Could not fetch texts for location" + location);
								}
								if (texts != null) {
									Intent intent = ActivityHelper.createWebViewContentIntent(getActivity(),
											texts.getDescription(), texts.getName());
									startActivity(intent);
								}

								mParentChapter = mParentChapter.getParentChapter();
								return;
							case POIDetailItem:
								ViewHelper.showPoiActivity(getActivity(), mGuide, 0, mParentChapter,
										child.getLocationId());
								mParentChapter = mParentChapter.getParentChapter();
								return;
							default:
								break;

						}
					}
				}

				data = mParentChapter.getChildChapters();

				// The preselected sort is applied only to database-backed ResultSets. Distance
				// sorting is done in memory and replaces data with the sorted list, while other
				// options set order-by fields on the result set. Plain lists keep their given
				// order.
				if (preselectedSortOption != SortItem.SortOptions.Invalid && data instanceof ResultSet) {
					if (preselectedSortOption == SortItem.SortOptions.Distance) {
						data = ModelHelper.distanceSort(data, getLanguage());
					} else {
						OrderByFields orderByFields = SSCSearch.getOrderByField(preselectedSortOption);
						((ResultSet) data).setOrderByFields(orderByFields);
					}
				}

				// prevent showing trip introduction chapters in the poi list
				if (getResources().getBoolean(R.bool.suppress_trip_introduction_chapter_in_poi_list)) {
					// For example, trip id 42 gives 1300000042. A plain list loses only the first
					// entry with that location id, removed in place. A ResultSet is instead
					// narrowed by a NOT_EQUALS query, which returns a new result set.
					long tripIntroductionLocationId = mGuide.getTripId() + 1300000000;
					if (!(data instanceof ResultSet))
					{
						for (int i = 0; i < data.size(); i++)
							if (data.get(i).getLocationId() == tripIntroductionLocationId) {
								data.remove(i);
								break;
							}
					} else // result sets are filtered by a database query
					{
						SelectionArguments sa = new SelectionArguments();
						sa.add("locationId", Long.valueOf(tripIntroductionLocationId),
								SelectionArguments.Operator.NOT_EQUALS);
						data = ((ResultSet) data).search(sa);
					}
				}

			}

			// Repaints before displayData so the fragment is redrawn for the new level before the
			// list is refilled.
			this.repaint();

			displayData(data, upperText, lowerText, slideAnimation);

		} catch (Exception ex) {
			Log.e("garsavex", " fetching ServerSideChapters failed", ex);
		}
	}

	/**
	 * Display Main screen
	 * 
	 * @return the top level chapters of the guide
	 * 
	 * @throws Exception
	 */
	protected List<? extends ServerSideChapter> displayMainScreen() throws Exception {

		// Setting up main Screen elements
		hideSearchControls(true);
		// The top level shows the guide name as the only title line, keeps the search controls
		// hidden and shows the lower buttons.
		upperText = null;
		lowerText = this.mGuide.getName();
		List<? extends ServerSideChapter> data = this.mGuide.getServerSideChapters();

		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), mGuide,
				mParentChapter);

		showLowerButtons();
		setupBannerAd();
		return data;
	}

	/**
	 * Return list of chapters which are currently displayed inside adapter.
	 */
	@SuppressWarnings("unchecked")
	protected List<ServerSideChapter> getCurrentChildChapters() {
		// Prefers the adapter's displayed data source, which reflects sorting or filtering, and
		// falls back to the raw data source when there is none.
		List<ServerSideChapter> childChapters = null;
		if (getAdapter().getDisplayedDataSource() != null) {
			Log.e("garsavex", "DDEBUG displayedDataSource found");
			childChapters = (List<ServerSideChapter>) getAdapter().getDisplayedDataSource();
		} else {
			childChapters = (List<ServerSideChapter>) getAdapter().getDataSource();
		}
		return childChapters;
	}

	/**
	 * Rebuilds the bottom area from scratch: an upgrade footer on the list, the banner, then the
	 * lower buttons. It runs on view creation, on a new intent and after every received ad. A new
	 * upgrade view is inflated on each call, but it is attached only while the list has no footer
	 * yet.
	 */
	private void setupLowerExtraContainer() {
		Log.i("garsavex", "setuplowercontainer");
		// get Container
		LinearLayout container = (LinearLayout) this.getLowerExtraContainer();

		// Set up Views
		container.removeAllViews();
		container.removeAllViewsInLayout();
		container.setOrientation(LinearLayout.VERTICAL);

		// Upgrade view
		// only for preview and basic free guides, added as footer view once
		if ((mGuide != null)
				&& (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.PREVIEW || mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE)) {
			View view = inflate(getLayoutInflater(), R.layout.ssc_upgrade_view, null);
			Button btn = (Button) view.findViewById(R.id.ServerSideChapterActivity_UpgradeBtn);
			btn.setOnClickListener(this);
			TextView txt = (TextView) view.findViewById(R.id.ServerSideChapterActivity_UpgradeText);
			int locationNumber = mGuide.getCommunicatedLocationCount(getActivity());
			// A count of -1 keeps the upgrade text from the layout; otherwise each "%s" in the
			// string resource is replaced with the formatted location count.
			if (locationNumber != -1) {
				String txtNumber = ViewHelper.getCommunicatedLocationNumberFormat(locationNumber);
				txt.setText(getResources().getString(R.string.billing_upgrade_text).replace("%s",
						txtNumber));
			}
			if (getListView().getFooterViewsCount() < 1) {
				getListView().addFooterView(view);
			}

			// For BASIC_FREE guides, the text set above is overwritten with a separate string, and
			// the image is swapped for the grey stamp.
			if (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
				ImageView img = (ImageView) view.findViewById(R.id.ServerSideChapterActivity_UpgradeImg);
				img.setImageResource(R.drawable.basic_free_stamp_grey);
				txt.setText(R.string.billing_upgrade_text_basic_free);
			}
		}

		// Ad View
		if (mAd != null) {
			// The container was emptied above, so the banner view is added again on every rebuild
			// once an ad has been received.
			container.addView(mAdView);
		}

		// lower buttons
		mLowerButtonContainer = inflate(getLayoutInflater(), R.layout.ssc_bottom_buttons, container);

		// The AR button gets this fragment as its click handler only when the AR viewer is
		// enabled; otherwise it is removed from the layout with GONE. The list button is marked
		// selected because this screen is the list mode.
		if (getResources().getBoolean(R.bool.enable_AR_viewer)) {
			mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setOnClickListener(this);
		} else {
			mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setVisibility(View.GONE);
		}
		mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonMap).setOnClickListener(this);
		// select list button
		Button lowerButtonList = (Button) mLowerButtonContainer
				.findViewById(R.id.SSCList__LowerButtonList);
		lowerButtonList.setSelected(true);

		container.setVisibility(View.VISIBLE);

	}

	/**
	 * Reuses the adapter from prepareListAdapter and resets its data, inflater, list view and
	 * counts each time, then refreshes buttons, the animation and the title bar. The city-guide
	 * flag is true only when the guide's category sub id equals 7. mUnfilteredCount is taken here
	 * from the full list.
	 */
	protected void displayData(List<? extends ServerSideChapter> serverSideChapter, String upperText,
			String lowerText, Animation slideAnimation) {
		ServerSideChapterAdapter adapter = getListAdapter();
		adapter.setIsInCityGuide(mGuide.getCategorySubId() == 7 ? true : false);
		adapter.setDataSource(serverSideChapter);
		adapter.setLayoutInflater(getLayoutInflater());
		adapter.setListView(getListView());
		mUnfilteredCount = serverSideChapter.size();
		adapter.setUnfilteredCount(mUnfilteredCount);
		getListView().setOnScrollListener(adapter);
		setAdapter(adapter);

		// Runs after the adapter is set, because the filter button check reads the current
		// mParentChapter's child POIs.
		updateButtonVisibility();

		if (slideAnimation != null) {
			getListView().startAnimation(slideAnimation);
		}

		TitleBarDecoration decor = this.getNavigationbarItem();
		// The standard title bar shows the two texts. The custom navigation variant instead hides
		// the guide, login and home buttons and writes only the guide name into the left title.
		if (!getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
			decor.setUpperText(upperText);
			decor.setLowerText(trimTitleText(lowerText));
		} else {
			this.getAllGuidesButton().setVisibility(View.GONE);
			this.getLoginButton().setVisibility(View.GONE);
			this.getHomeButton().setVisibility(View.GONE);

			TextView tv = (TextView) getNavigationBar().findViewById(R.id.TabBarLeft_title);
			tv.setText(mGuide.getName());
		}

		decorateTitleBar(decor);

	}// displayData()

	protected ServerSideChapterAdapter getListAdapter() {
		return this.prepareListAdapter(ServerSideChapterAdapter.class);
	}

	/**
	 * Search and filter icons and the item count row are hidden at the top level, in the
	 * essentials category, on an essentials questions item, or when the child view id equals
	 * 1500000000 plus the guide's location id (guide 17 gives 1500000017). Otherwise they are
	 * shown.
	 */
	private void updateButtonVisibility() {
		// Show or hide search/filter icons based on level.
		if (this.mParentChapter == null) {
			hideTitleBarSearchButton(true);
			hideTitleBarFilterButton(true);
			showSearchResultRow(false);
		} else if (mParentChapter.getCategoryId() == ServerSideChapter.ESSENTIALS_CATEGORY_ID
				|| mParentChapter.getItemType().equals(ServerSideChapter.ListItemType.EssentialsQuestionsItem)
				|| mParentChapter.getChildViewId() == 1500000000 + mGuide.getLocationId()) {
			hideTitleBarSearchButton(true);
			hideTitleBarFilterButton(true);
			showSearchResultRow(false);
		} else {
			hideTitleBarSearchButton(false);
			hideTitleBarFilterButton(false);
			showSearchResultRow(true);
		}
		// hide line/lower containers for "plan your trip" stuff
		if ((!getExtraSearchBarIsDisplayed())
				&& ((this.mParentChapter == null) || (!this.mParentChapter.isInEssentials()) || (this.mParentChapter
						.isInTrips() && this.mParentChapter.getPossibleChildCount() > 1))) {
			showLowerButtons();
		} else {
			hideLowerButtons();
		}

		try {
			// A level without child POIs never shows the filter icon. If the check fails, the
			// visibility chosen above stays.
			if (mParentChapter != null && !mParentChapter.hasChildPOIs()) {
				hideTitleBarFilterButton(true);
			}
		} catch (OrMapperException ex) {
			Log.e("garsavex", "hasChildPOIs() failed", ex);
		}
	}// updateButtonVisibility()

	/**
	 * Hides Buttons, when search bar is shown.
	 */
	private void hideLowerButtons() {
		// Hides the buttons only while one of the two search bars is open; in all other cases
		// their visibility is left unchanged.
		if (mLowerButtonContainer != null
				&& (getExtraSearchBarIsDisplayed() || getSearchBarIsDisplayed())) {
			mLowerButtonContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows Buttons, when search bar is hidden.
	 */
	private void showLowerButtons() {
		// Shows the buttons only while neither search bar is open.
		if (mLowerButtonContainer != null && !getExtraSearchBarIsDisplayed()
				&& !getSearchBarIsDisplayed()) {
			mLowerButtonContainer.setVisibility(View.VISIBLE);
		}
	}

	public void showSearchResultRow(boolean show) {
		ViewHelper.setVisibility((TextView) mContentView.findViewById(R.id.AbstractListActivity__ItemCount), show);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater paramLayoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(paramLayoutInflater, container, savedInstanceState);

		// The fragment must be created with an arguments bundle; it is read without a null check.
		Bundle extra = getArguments();
		// Read the guide to show
		mGuide = (Guide) extra.getSerializable(KEY_GUIDE);

		// The guide is registered with the shared DataController and the day planner before the
		// first display.
		DataController.getInstance().setCurrentGuide(getApplicationContext(), mGuide);
		DataController.getInstance().getDayPlannerManager(getApplicationContext()).setGuide(mGuide);

		// Set parent chapter /show parent Chapter
		mParentChapter = (ServerSideChapter) extra.getSerializable(KEY_SERVER_SIDE_CHAPTER);

		// Set up the nav bar
		this.setupTitleBar();
		// Set up the lowest part of the screen
		this.setupLowerExtraContainer();

		// determine required sorting option
		mPreselectedSortOption = (SortItem.SortOptions) extra.getSerializable(KEY_ORDER_TYPE);

		mEnablePrePOIListInterstitial = getResources().getBoolean(R.bool.enable_pre_poi_list_interstitial);

		// Index -1 means no particular list item. No animation is passed because the animations
		// are loaded only afterwards.
		displayCurrentData(null, -1, mPreselectedSortOption);

		// show navigation bar
		hideNavigationBar(false);
		hideSearchControls(true);

		mSlideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
		mSlideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
		hideUpperExtraContainer(true);
		return mContentView;
	}

	// Put the Ad in the bottom of the screen
	private void setupBannerAd() {
		// The previous AdView is destroyed before it is replaced. The new one is not added to the
		// layout here; setupLowerExtraContainer adds it once onReceiveAd has stored an ad. The ad
		// unit depends on the guide's purchase state.
		Log.i("garsavex", "setupBannerAD");
		if (this.mAdView != null) {
			this.mAdView.destroy();
		}
		this.mAdView = new AdView(this.getActivity(), AdSize.BANNER,
				AdsHelper.getAdUnit(this.getActivity(), AdsHelper.Placement.GUIDE, AdsHelper.AdType.BANNER,
						this.mGuide.getPurchaseState()));
		Log.i("garsavex",
				"adunit:"
						+ AdsHelper.getAdUnit(this.getActivity(), AdsHelper.Placement.GUIDE,
								AdsHelper.AdType.BANNER, this.mGuide.getPurchaseState()));
		this.mAdView.setAdListener(this);
		this.mAdView.loadAd(AdsHelper.getAdRequestWithAdditionalParams(this.getActivity(), mGuide,
				this.mParentChapter, AdsHelper.Section.GUIDE));

	}

	/**
	 * Drops the view references and destroys the banner, so a later view creation starts without
	 * stale views or a running ad.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		mSortButton = null;
		mLowerButtonContainer = null;
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		mAd = null;
	}

	@Override
	public void onNewIntent(final Bundle extra) {
		super.onNewIntent(extra);

		// A null bundle leaves the current guide and level as they are. Otherwise the new level is
		// shown without a preselected sort.
		if (extra != null) {
			mGuide = (Guide) extra.getSerializable(KEY_GUIDE);
			mParentChapter = (ServerSideChapter) extra.getSerializable(KEY_SERVER_SIDE_CHAPTER);
			Log.d("garsavex", "received new intent: " + mGuide + ", mParentchapter= " + mParentChapter);

			// re-generating the lower extra container is needed
			// when this method is called and ads are loaded in the mean time
			this.setupLowerExtraContainer();
			displayCurrentData(null, -1);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(final int clickedIndex) {
		// clickedChapter comes from the ListView's adapter and chapter from the adapter's data
		// source at the same index. The filtered-result case opens the POI screen over a new
		// parent that holds the whole current data source. The interstitial path checks the
		// data-source entry for child POIs. Each branch that navigates sets mParentChapter before
		// displayCurrentData.
		ServerSideChapter clickedChapter = (ServerSideChapter) getListView().getAdapter().getItem(
				clickedIndex);
		ServerSideChapter chapter = (ServerSideChapter) getAdapter().getDataSource().get(clickedIndex);
		// handle Best of Garsavex chapter individually
		if (clickedChapter.getCurrentViewId() == ServerSideChapter.FILTERED_RESULT_SET_CATEGORY_ID) {
			ServerSideChapter parent = new ServerSideChapter();
			parent.setChildChapters((List<ServerSideChapter>) getAdapter().getDataSource());
			parent.setGuideId(mGuide.getLocationId());
			parent.setLanguage(mGuide.getLanguage());
			parent.setTitle(mGuide.getName());
			ViewHelper.showPoiActivity(getActivity(), mGuide, clickedIndex, parent,
					chapter.getLocationId());
		} else if (mEnablePrePOIListInterstitial) {
			mParentChapter = clickedChapter;

			boolean onPOIList = false;
			try {
				onPOIList = chapter.hasChildPOIs();
			} catch (OrMapperException ex) {
				Log.v("garsavex", "Could not access child chapters!");
				ex.printStackTrace();
			}

			// A level with POIs asks for an interstitial, shows the wait dialog and always shows
			// the level after OPEN_POI_INTERSTITIAL_TIMEOUT. onReceiveAd uses
			// mInterstitialLoadStartTime to decide whether the ad arrived in time to be shown.
			if (onPOIList) {
				// preload interstitial
				this.showInterstitial(mGuide, AdsHelper.Placement.POI_LIST);
				Handler handler = new Handler();
				mInterstitialLoadStartTime = System.currentTimeMillis();
				((IActivity) this.getActivity()).showDialog(AbstractFragmentActivity.DIALOG_WAIT);
				// With a load start at t, the level is displayed at t+1500 ms whether or not an ad
				// came; an ad arriving at t+900 is shown, one at t+1600 is not.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((IActivity) getActivity()).safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
						ServerSideChapterFragment.this.displayCurrentData(mSlideInAnimation, clickedIndex);
					}
				}, OPEN_POI_INTERSTITIAL_TIMEOUT);
			} else {
				displayCurrentData(mSlideInAnimation, clickedIndex);
			}

		} else {
			mParentChapter = clickedChapter;
			displayCurrentData(mSlideInAnimation, clickedIndex);

		}// else

	}// onListItemClick

	/**
	 * Finishes at the top level, or when top-level chapters are skipped by configuration and the
	 * first entry of the parent list is null.
	 */
	private boolean shouldFinishActivityOnBackPressed() {
		return mParentChapter == null
				|| (getResources()
						.getBoolean(R.bool.skip_top_level_chapter_inside_guide_navigation) && mParentChapter
						.parentChapter().get(0) == null);
	}

	/**
	 * An open filter bar is closed first and the level stays. Otherwise the filter view is dropped
	 * and the level moves up one chapter. Returns false only after finish(), and true in every
	 * other case to consume the back press.
	 */
	@Override
	public boolean onBackPressed() {

		// close extra container
		if (this.getExtraSearchBarIsDisplayed()) {
			this.toggleExtraSearchBar();
		} else {
			sscFilterView = null;
			this.hideUpperExtraContainer(true);

			if (shouldFinishActivityOnBackPressed()) {
				finish();
				return false;
			} else {
				mParentChapter = mParentChapter.parentChapter().get(0);
				displayCurrentData(mSlideOutAnimation, -1);
			}
		}

		// suppress default onBackPressed behaviour
		return true;
	}

	/**
	 * toggle search bar for filtering and sorting
	 */
	protected void toggleExtraSearchBar() {

		// Opens or closes the filter and sort bar in the upper container. Closing clears both
		// containers and shows the lower container again unless the plain search bar is open.
		// Opening builds the filter view once: prepareFilteringOptions must run first, because
		// buildFilterView reads the categories and hardfacts it stores on mParentChapter.
		boolean hideUpperContainer = false;
		ViewGroup container = this.getUpperExtraContainer();

		// reference to container, where filter view is added
		LinearLayout filterViewContainer = (LinearLayout) findViewById(R.id.SSCList__FilterBarContainer);

		if (this.getExtraSearchBarIsDisplayed()) { // closing the filter
			// remove add elements
			container.removeAllViews();
			// hide container
			hideUpperContainer = true;

			LinearLayout lowerContainer = (LinearLayout) getLowerExtraContainer();
			// if search bar is displayed, this container was hidden before
			if (!getSearchBarIsDisplayed()) {
				lowerContainer.setVisibility(View.VISIBLE);
			}

			// The filter view is removed here so the cached controller's view can be added again
			// on the next open; an Android view can have only one parent.
			filterViewContainer.removeAllViews();
			this.setExtraSearchBarIsDisplayed(false);

		} else { // opening the filter
			// inflate view from XML
			if (sscFilterView == null) {

				prepareFilteringOptions();

				sscFilterView = buildFilterView();
			}
			filterViewContainer.addView(sscFilterView.getView(), 0);
			// hide lower container, for efficient space
			LinearLayout lowerContainer = (LinearLayout) this.getLowerExtraContainer();
			lowerContainer.setVisibility(View.GONE);
			this.setExtraSearchBarIsDisplayed(true);
		}

		this.hideUpperExtraContainer(hideUpperContainer);

		// hide filter/searchfield button when we want to show container
		if (!hideUpperContainer) {
			this.hideSearchControls(true);
		}
	}

	/**
	 * Pseudo-value with id 0 that starts each filter group as the "all" choice.
	 */
	private HardfactValue getDefaultFilterableValue_All() {
		HardfactValue defaultFilterableValue_All = new HardfactValue();
		defaultFilterableValue_All.setId(0);
		defaultFilterableValue_All.setValue(getString(R.string.common_all));
		return defaultFilterableValue_All;
	}

	/**
	 * Groups hardfact values into one container per fact id, each starting with the "all" value. A
	 * new group starts whenever the id changes, so equal ids must be adjacent: ids [3,3,5] give a
	 * group for 3 with three values and a group for 5 with two, while [3,5,3] gives three groups.
	 */
	private List<SSCFilterItemContainer> getHardfactsForFiltering(List<HardfactValue> hardfacts) {
		List<SSCFilterItemContainer> filterableHardfacts = new ArrayList<SSCFilterItemContainer>();

		SSCFilterItemContainer filterHardfact = null;
		for (HardfactValue hardfact : hardfacts) {
			if (filterHardfact == null || filterHardfact.getId() != hardfact.getId()) {
				filterHardfact = new SSCFilterItemContainer(SSCFilterItemContainer.SSCFilterItemType.Hardfact);
				filterHardfact.setId(hardfact.getId());
				filterHardfact.setName(hardfact.getName());
				filterHardfact.addValue(getDefaultFilterableValue_All());
				filterableHardfacts.add(filterHardfact);
			}
			filterHardfact.addValue(hardfact);
		}
		return filterableHardfacts;
	}

	private void prepareFilteringOptions() {
		Log.e("garsavex", "DDEBUG prepare favorite places filtering");

		try {

			UserData userData = DataController.getInstance().getUserData();

			SelectionArguments listQuestionsQueryArgs;
			// if we are on the favorites places chapter, we need to filter the results in its child
			// chapters
			if (mParentChapter.getChildViewId() == FavoritePlacesChapter.CHAPTER_ID) {
				listQuestionsQueryArgs = new SelectionArguments()
						.add("guideId", Integer.valueOf(mGuide.getLocationId())) //
						.add("tripId", Integer.valueOf(mGuide.getTripId())) //
						.add("language", mGuide.getLanguage()) //
						.add("locationId", userData.getFavoritePlacesStringList(), SelectionArguments.Operator.IN);

			} else {
				listQuestionsQueryArgs = new SelectionArguments()
						.add("guideId", Integer.valueOf(mGuide.getLocationId())) //
						.add("tripId", Integer.valueOf(mGuide.getTripId())) //
						.add("language", mGuide.getLanguage()) //
						.add("currentViewId", Integer.valueOf(mParentChapter.getChildViewId()));
			}
			List<DistinctChildCategory> items = DatabaseManager.connectedInstance(
					getApplicationContext(), null).getResultSet(DistinctChildCategory.class)
					.search(listQuestionsQueryArgs);

			mParentChapter.setDistinctChildCategories(items);

			// get distinct values of the filterable hardfacts
			List<String> filterFactIds = new ArrayList<String>();
			for (int factId : FactType.FILTERABLE_FACTS)
				filterFactIds.add(String.valueOf(factId));

			// The hardfacts are further limited to the ids in FactType.FILTERABLE_FACTS, passed as
			// strings to the IN operator.
			ResultSet<HardfactValue> availableHardfacts = DatabaseManager.connectedInstance(
					getApplicationContext(), null).getResultSet(HardfactValue.class)
					.search(listQuestionsQueryArgs)
					.search(new SelectionArguments().add("id", filterFactIds, SelectionArguments.Operator.IN));
			List<SSCFilterItemContainer> filterableHardfacts = getHardfactsForFiltering(availableHardfacts);
			mParentChapter.setHardfacts(filterableHardfacts);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns list of SSCFilterItem and SSCFilterableItems for available all categories etc.
	 */
	private List<SSCFilterItemContainer> getFilterItemContainers() {
		// With subcategory filtering disabled, only hardfact groups are offered. Otherwise a
		// category group is put first, but only when there are at least two distinct child
		// categories: three categories give a group with "all" plus three values, followed by the
		// hardfact groups.
		List<SSCFilterItemContainer> items;
		if (getResources().getBoolean(R.bool.disable_subcategory_filtering)) {
			items = mParentChapter.getHardfacts();
		} else {
			List<DistinctChildCategory> categories = mParentChapter.getDistinctChildCategories();
			if (categories.size() > 1) {
				SSCFilterItemContainer filterCategory = new SSCFilterItemContainer(
						SSCFilterItemContainer.SSCFilterItemType.Category);
				filterCategory.setName(getString(R.string.ssc_category));
				filterCategory.addValue(getDefaultFilterableValue_All());
				for (SSCFilterable category : categories) {
					filterCategory.addValue(category);
				}
				items = new ArrayList<SSCFilterItemContainer>();
				items.add(filterCategory);
				items.addAll(mParentChapter.getHardfacts());
			} else {
				items = mParentChapter.getHardfacts();
			}
		}
		return items;
	}

	/**
	 * build view for filtering using the filterbar
	 * 
	 * @return the filter view controller
	 */
	private SSCFilterViewController buildFilterView() {
		// Builds the filter controller from the current level's filter groups and preselected
		// sort, with this fragment as its hide listener. Its submit listener builds the search.
		SSCFilterViewController controller = new SSCFilterViewController(getActivity(),
				getLayoutInflater());

		controller.setDistinctHardfacts(getFilterItemContainers(), mPreselectedSortOption);

		// Adding listeners
		controller.setOnFilterHideListener(this);
		controller.setOnSubmitListener(new SortFilterLocationsWheel() {
			/**
			 * Runs the search task, which sorts and filters server side chapters
			 */

			@SuppressWarnings("unchecked")
			@Override
			public void onSubmit(List<SortItem> sortItems,
					List<SSCFilterItemContainer> filterItemContainers, boolean requiresLocation) {
				try {

					// The search starts from the ServerSideChapterFilter result set. The favorites
					// chapter uses the favorites-specific search class, and every other chapter
					// uses the plain SSCSearch.
					List<? extends ServerSideChapter> data = (List<? extends ServerSideChapter>) (getDatabaseManager()
							.getResultSet(ServerSideChapterFilter.class));

					SSCSearch search = null;
					if (mParentChapter.getChildViewId() == FavoritePlacesChapter.CHAPTER_ID) {
						search = new SSCSearchFavoritePlaces(getApplicationContext(), mParentChapter,
								getLanguage(), data, sortItems, filterItemContainers);
					} else {
						search = new SSCSearch(getApplicationContext(), mParentChapter, getLanguage(),
								data, sortItems, filterItemContainers);
					}

					// suppress trip introduction in locations list
					if (getResources().getBoolean(R.bool.suppress_trip_introduction_chapter_in_poi_list)) {
						// Same trip introduction id as in displayCurrentData, added to the search
						// as an AND condition on the location id column.
						long tripIntroductionLocationId = mGuide.getTripId() + 1300000000;
						SelectionArguments sa = new SelectionArguments(Disjunction.AND);
						sa.add("l.locationId", Long.valueOf(tripIntroductionLocationId),
								SelectionArguments.Operator.NOT_EQUALS);
						search.addAdditionalSelectionArgument(sa);
					}

					if (search.requiresLocation()) {
						LocationRequiredDialog dialog = new LocationRequiredDialog(DataController
								.getInstance().getLocationManager(), ServerSideChapterFragment.this
								.getActivity(), null);

						// The anonymous Runnable can capture only a final local, so the search is
						// copied here.
						final SSCSearch search1 = search;

						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								new SearchTask().execute(search1);
							}
						};

						// When the location check returns false, this method stops here and the
						// search is left to the runnable passed to the dialog; otherwise the
						// search runs immediately below.
						if (!dialog.checkLocationAvailibility(false, false, runnable)) {
							return;
						}

					} // requires Location

					// execute async search task
					new SearchTask().execute(search);

				} catch (Exception ex) {
					Log.e("garsavex", "sorting failed", ex);
				}
			}
		});

		this.repaint();
		return controller;

	}

	@Override
	protected void hideSearchControls(boolean hide) {
		super.hideSearchControls(hide);
		if (!hide)
			this.hideUpperExtraContainer(true);
	}

	@Override
	public void onClick(View v) {
		Log.e("garsavex", "DDEBUG onClick");
		// handle AR request
		if (v.getId() == R.id.SSCList__LowerButtonAR)
			ActivityHelper.startAugmentedRealityViewer(this.getActivity(), mParentChapter, mGuide);

		// Map button pressed
		else if (v.getId() == R.id.SSCList__LowerButtonMap) {

			Intent intent = new Intent(getActivity(), MapActivity.class);

			// make sure that displayed chapters are really used in popup window (e.g. after sorting)
			if (mParentChapter != null) {
				mParentChapter.setChildChapters(getCurrentChildChapters());
			}

			intent.putExtra("server_side_chapter", mParentChapter);
			intent.putExtra("current_guide", mGuide);
			startActivity(intent);
		}

		// upgrade button pressed
		else if (v.getId() == R.id.ServerSideChapterActivity_UpgradeBtn) {
			upgradeGuide();

		}

		// Reset wheel filter options
		else if (v.getId() == R.id.Widget_WheelSelectors_ButtonClear) {

			// reset wheel custom list (including wheels)
			this.displayCurrentData(null, -1);

			if (sscFilterView != null)
				sscFilterView.resetState();

			toggleExtraSearchBar();
		}

		else if (v.getId() == R.id.ssc_filter_category_layout) {
			this.toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Category);
		}

		else if (v.getId() == R.id.ssc_filter_cuisine_layout) {
			this.toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Cuisine);
		}

		else if (v.getId() == R.id.ssc_filter_type_name_layout) {
			this.toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_TypeName);
		}

		else if (v.getId() == R.id.ssc_filter_sort_layout) {
			this.toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Sort);
		}

		// toggle searchbar
		else if (v.getId() == R.id.AbstractActivity__TitleBar_SearchIconContainer) {

			// toggle search bar
			this.toggleSearchControls();
			// hide view underneath
			if (this.getExtraSearchBarIsDisplayed())
				this.toggleExtraSearchBar();
		}

		// toggle searchbar for filtering and sorting
		else if (v.getId() == R.id.AbstractActivity__TitleBar_FilterIconContainer) {

			this.toggleExtraSearchBar();
			if (this.getSearchBarIsDisplayed())
				this.toggleSearchControls();

		} else if (v.getId() == R.id.ServerSideChapterContentView__IconViewContainer) {
			// get pressed index of list
			View containerView = (View) v.getParent();
			View listElementView = (View) containerView
					.findViewById(R.id.ServerSideChapterContentView__ListElementCoreView);
			// The row's position is taken from its core list view, because the clicked icon
			// container sits in a separate branch of the same parent.
			int pressedIndex = getListView().getPositionForView(listElementView);

			// we need to release the selection state when we return to this guide
			mPressedIconContainer = (View) v.getParent();
			mPressedIconContainer.setSelected(true);

			this.onListItemClick(pressedIndex);

		}

		// search close
		else if (v.equals(mSearchFieldCancelButton)) {
			this.cancelSearch();
			this.toggleSearchControls();

		}

		// let the superclass handle other clicks
		else
			super.onClick(v);

	}// onClick

	@Override
	public boolean onSearchRequested() {
		// Always consumes the search request, but toggles the search bar only when the search bar
		// setting is enabled.
		if (getResources().getBoolean(R.bool.enable_search_bar_on_all_guides_screen)) {
			this.toggleSearchControls();
		}
		return true;
	}

	/* Options Menu */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		OptionsMenuHelper.inflateMenu(inflater, menu, getResources(), OptionsMenuHelper.MenuType.SSCFragment);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (menu != null) {

			MenuItem dataMgmtItem = menu.findItem(R.id.Menu_DataMgmt_Item);
			if (dataMgmtItem != null) {
				// The data management entry is shown on this screen whatever its default
				// visibility in the menu.
				dataMgmtItem.setVisible(true);
			}

		}

	}// onPrepareOptionsMenu()

	public void onResume() {
		super.onResume();
		// Releases the selected state set on an icon container in onClick.
		if (mPressedIconContainer != null) {
			// remove pressed state reference of list item view, if available
			// see onListItemClick and onClick
			mPressedIconContainer.setSelected(false);
		}
		Log.e("garsavex", "DDEBUG: SSC Fragment View Resumed");
		// On the favorite places chapter, the children are listed again on every resume, without
		// animation, and the list is refreshed.
		if (mParentChapter != null && mParentChapter.getChildViewId() == FavoritePlacesChapter.CHAPTER_ID) {
			lowerText = mParentChapter.getTitle();
			upperText = mParentChapter.getGuide().getName();

			try {
				this.displayData(mParentChapter.getChildChapters(), upperText, lowerText, null);
			} catch (OrMapperException e) {
				e.printStackTrace();
			}

			this.refreshList();
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.Menu_DataMgmt_Item:
				Intent intent = ActivityHelper.createDataManagementIntent(getActivity(), mGuide,
						mGuide.getName());
				startActivity(intent);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void upgradeGuide() {
		Guide guide = null;
		// Falls back to the parent chapter's guide when no guide is set, and opens the same data
		// management screen as the menu item.
		if (mGuide != null) {
			guide = mGuide;
		} else if (mParentChapter != null) {
			guide = mParentChapter.getGuide();
		}

		if (guide != null) {
			Intent intent = ActivityHelper
					.createDataManagementIntent(getActivity(), guide, guide.getName());
			startActivity(intent);
		}
	}

	@Override
	public void refreshAfterPurchase(int mode) {
		// Only redraws the list, so the rows are drawn again after a purchase.
		getListView().invalidate();
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		Log.i("garsavex", "onDismissScreen" + arg0);
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		Log.i("garsavex", "onFailedToReceiveAd" + arg0);
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		Log.i("garsavex", "onLeaveApplication" + arg0);
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		Log.i("garsavex", "onPresentScreen" + arg0);
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.i("garsavex", "onReceiveAd" + ad);

		// Every received ad is stored in mAd, which allows setupLowerExtraContainer to add the
		// banner.
		mAd = ad;
		// a received interstitial dismisses the wait dialog and is shown
		// only if it arrived before the timeout
		if (mEnablePrePOIListInterstitial && mAd != null) {
			// The interstitial always dismisses the wait dialog, but it is shown only if it
			// arrived within OPEN_POI_INTERSTITIAL_TIMEOUT of the load start; later arrivals
			// return before the container rebuild.
			if (ad == interstitialAd) {
				// dismiss dialog
				((IActivity) getActivity()).safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);

				// For example, a load started at 10,000 ms and an ad at 11,600 ms gives an elapsed
				// time of 1,600, which is at least 1,500, so the ad is not shown.
				if ((System.currentTimeMillis() - mInterstitialLoadStartTime) >= OPEN_POI_INTERSTITIAL_TIMEOUT) {
					return;
				}
				interstitialAd.show();
			}
		}

		// A future optimization to consider would be to only build it if the ad is different
		try {
			// Rebuilds the bottom area so the newly loaded banner is placed in it; a failure is
			// logged and the old layout stays.
			this.setupLowerExtraContainer();
		} catch (Exception e) {
			Log.e("garsavex", "onReceiveAd: failed to set up lower extra container", e);
		}

	}

	@Override
	public void onFilterHide(SSCFilterViewController filterViewController) {
		// The controller reports hiding while the bar is open, so toggling closes it and restores
		// the lower container.
		this.toggleExtraSearchBar();
	}

}
