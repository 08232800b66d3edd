/*
 * Shows the package deals fetched from the server in a list. Outside the mini app it also looks up
 * store prices for them and opens a web purchase page when a deal that isn't owned yet is tapped.
 * Loading starts from onResume or onPageShown through doResume, which sends a request only when
 * nothing is cached. mResponseListener stores the result in mDeals and then fills the adapter on
 * the UI thread through displayList. Prices arrive in onInAppInformationRetrieved and are matched
 * to deals by position. Result actions that arrive while the tab is hidden wait in mLoadDialog
 * until the page is shown again.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.adapters.PackageDealsListAdapter;
import com.garsavex.adapters.TabsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.PackageDealsRequest;
import com.garsavex.network.api.PackageDealsResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the available package deals.
 */
public class PackageDealsListFragment extends AbstractListFragment<PackageDeal>
		implements TabsAdapter.PageFragmentSelectedListener,
		NetworkStatusListener {

	/**
	 * Deals from the last response; null means nothing has been fetched yet, so doResume requests
	 * them from the server instead of redisplaying them.
	 */
	private List<PackageDeal> mDeals;

	/**
	 * Whether this tab page is in front; it is set in onPageShown and onPageBackground and read
	 * under the same lock in setLoadingDialog.
	 */
	private boolean mIsShowing;

	/**
	 * UI action put off while the page was hidden; it is run and cleared on the next onPageShown.
	 */
	private Runnable mLoadDialog;

	/**
	 * Empty Container to show error message
	 */
	private LinearLayout mEmptyContainer;

	private View mPackageDealsIntro;

	/**
	 * Store prices in the order the in-app information list returned them; entry i is given to
	 * mDeals.get(i).
	 */
	private String[] mPrices = null;

	/**
	 * True once prices have been applied to the deals, so onPageShown and displayList don't
	 * request them again.
	 */
	private boolean mHavePrices;

	private boolean mIsMiniApp;

	/**
	 * File holding the serialized promoted deal; it is deleted in onDestroyView.
	 */
	private File mPromotedPackageDeal;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Read before initAdapter, because initAdapter hands this flag to the adapter.
		mIsMiniApp = getResources().getBoolean(R.bool.is_garsavex_miniapp);

		getNetworkManager().addStatusListener(this);

		Log.i("garsavex", "PackageDealsList - oncreateview");

		getListView().setContentDescription("PackageDealsListFragment_ListView");

		initAdapter();

		hideSearchControls(true);
		TitleBarDecoration titleBarDecoration = new TitleBarDecoration();
		titleBarDecoration.setUpperText(getString(R.string.tabbar_name_package_deals_tag));
		titleBarDecoration.setLowerText(getString(R.string.tabbar_name_package_deals));
		decorateTitleBar(titleBarDecoration);
		((TextView) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_FilterIconText))
			.setText(R.string.tabbar_name_sort);
		// The title bar button, labelled as sort, comes back through onClick and only rebinds the
		// cached deals.
		mContentView.findViewById(R.id.AbstractActivity__TitleBar_Button)
			.setOnClickListener(this);

		// Each new view starts without applied prices, so they are fetched again once deals are
		// shown.
		mHavePrices = false;
		return mContentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	public void onDestroyView() {
		// Detaches the adapter and header, and drops the cached deals so the next doResume fetches
		// from the server again.
		getListView().setAdapter(null);
		if (mPackageDealsIntro != null) {
			getListView().removeHeaderView(mPackageDealsIntro);
			mPackageDealsIntro = null;
		}
		mEmptyContainer = null;
		mDeals = null;
		if (mPromotedPackageDeal != null) {
			mPromotedPackageDeal.delete();
		}
		super.onDestroyView();
	}

	/**
	 * Acts only when the adapter has no rows: with no cached deals it starts a request, otherwise
	 * it rebinds mDeals; a list that already has rows is left as it is.
	 */
	private void doResume() {
		NetworkManager.getInstance(getActivity()).addStatusListener(this);
		PackageDealsListAdapter adapter = (PackageDealsListAdapter) getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			if (mDeals == null) {
				// Get list of package deals from server.
				refreshPackageDealsList();
			} else {
				// Display the list previously fetched from the server.
				displayList();
			}
		}
	}

	/**
	 * Synchronized with setLoadingDialog, so a queued action can't slip in between the flag change
	 * and the check. When deals exist it requests prices if none are applied yet and redraws the
	 * rows; otherwise it falls back to doResume.
	 */
	public synchronized void onPageShown() {
		mIsShowing = true;
		if (mLoadDialog != null) {
			runOnUiThread(mLoadDialog);
			mLoadDialog = null;
		}
		if (mDeals != null && !mDeals.isEmpty()) {
			if (!mHavePrices && !mIsMiniApp) {
				fetchPrices();
			}
			mAdapter.notifyDataSetChanged();
		} else {
			doResume();
		}
	}

	public synchronized void onPageBackground() {
		mIsShowing = false;
	}

	/**
	 * Runs the action now if the page is visible; otherwise it keeps the action for onPageShown,
	 * replacing any earlier one that is still waiting.
	 */
	private synchronized void setLoadingDialog(Runnable dialog) {
		if (mIsShowing) {
			runOnUiThread(dialog);
		} else {
			mLoadDialog = dialog;
		}
	}

	/**
	 * Prepare Async Request to get the list of package deals from server
	 */
	private void refreshPackageDealsList() {
		PackageDealsRequest request =
			new PackageDealsRequest(getApplicationContext(), getLanguage(), null);
		// The spinner replaces the list until one of the listener callbacks hides it again.
		showLoading(true);
		getAsync(request, mResponseListener);
	}

	/**
	 * Shows or hides the loading indicator.
	 * 
	 * @param show
	 *        true to show the loading indicator instead of the list
	 */
	private void showLoading(boolean show) {
		if (show) {
			mContentView.findViewById(R.id.AbstractListActivity__Loading)
				.setVisibility(View.VISIBLE);
			mContentView.findViewById(R.id.AbstractListActivity__ListView)
				.setVisibility(View.GONE);
		} else {
			mContentView.findViewById(R.id.AbstractListActivity__Loading).setVisibility(View.GONE);
			mContentView.findViewById(R.id.AbstractListActivity__ListView)
				.setVisibility(View.VISIBLE);
			// Hiding the spinner also dismisses any waiting dialog.
			dismissWaitingDialog();
		}
	}

	/**
	 * Displays the list of package deal items on the screen.
	 */
	private void displayList() {
		((PackageDealsListAdapter) mAdapter)
			.setPackageListFragment(PackageDealsListFragment.this);
		((PackageDealsListAdapter) mAdapter).setContext(getActivity());
		// mDeals may be null or empty here, for example after a failed request.
		mAdapter.setDataSource(mDeals);
		mAdapter.notifyDataSetChanged();
		mAdapter.setLayoutInflater(getLayoutInflater());

		// With no rows, a network error message view is inflated once per view and becomes the
		// list's empty view.
		if (mAdapter.getCount() == 0) {
			if (mEmptyContainer == null) {
				mEmptyContainer = (LinearLayout) inflate(getInflater(), R.layout.my_guides_empty,
						null);
				((TextView) mEmptyContainer.findViewById(R.id.MyGuides__ListEmptyMessageText))
					.setText(getString(R.string.common_network_error));
				((RelativeLayout) mContentView.findViewById(R.id.AbstractListActivity__ListEmptyMessageContainer))
					.addView(mEmptyContainer);
			}
			if (getListView().getEmptyView() == null) {
				getListView().setEmptyView(mEmptyContainer);
			}
		}

		// A hidden fragment doesn't request prices here; onPageShown does it when the tab comes to
		// the front.
		if (isVisible() && !mHavePrices && mDeals != null && !mDeals.isEmpty() && !mIsMiniApp) {
			fetchPrices();
		}

		// The adapter itself listens to list scrolling.
		getListView().setOnScrollListener((PackageDealsListAdapter) mAdapter);
	}

	/**
	 * Creates the adapter for the list view and adds the intro header.
	 */
	private void initAdapter() {
		// Also called after purchases and when the network comes back, so the adapter is created
		// again. The header is added before setAdapter, which older ListView versions require.
		mAdapter = (PackageDealsListAdapter) prepareListAdapter(PackageDealsListAdapter.class);
		((PackageDealsListAdapter) mAdapter).setIsMiniApp(mIsMiniApp);
		addPackageDealsIntro();
		setAdapter(mAdapter);
	}

	@Override
	public void setNumberOfDisplayedItems() {
		// not needed for this fragment
	}

	@Override
	protected void onListItemClick(int position) {
		PackageDeal deal = (PackageDeal) getAdapter().getItem(position);
		// While offline, a tap only shows an error.
		if (getNetworkManager().getStatus(getActivity()) != NetworkManagerInterface.Status.ONLINE) {
			showError(getString(R.string.common_network_error));
		} else {
			if (!getResources().getBoolean(R.bool.is_garsavex_miniapp)) {
				// -1 uses left: the deal is not yet owned and can be purchased
				if (deal.getUsesLeft() == -1) {
					Intent intent =
						ActivityHelper.createPurchaseWebViewUrlIntent(getActivity(),
								deal.getProductDescriptionUrl(), deal.getProductTitle(),
								mDeals.get(position));
					// The purchase page sends its outcome back to the hosting activity's
					// onActivityResult.
					getActivity().startActivityForResult(intent, 10);
				}
			} else {
				// In the mini app nothing is bought: a temporary guide named after the deal and
				// marked premium is passed to the data management screen.
				TransientGuide dummyGuide = new TransientGuide();
				dummyGuide.setName(deal.getProductTitle());
				dummyGuide.setPurchaseState(GuidePurchaseState.PurchaseState.PREMIUM);
				getActivity()
					.startActivity(
							ActivityHelper.createDataManagementIntent(getActivity(), dummyGuide,
									dummyGuide.getName()));
			}
		}
	}

	/**
	 * The Response Listener
	 */
	private ConnectionListener<PackageDealsResponse> mResponseListener =
		new ConnectionListener<PackageDealsResponse>() {

			public void onStart(Request<PackageDealsResponse> request) {
				// Do nothing
			}

			public void onFinish(Request<PackageDealsResponse> request, PackageDealsResponse response) {
				mDeals = response != null ? response.getPackageDeals() : null;
				// A missing or empty list is handled like a failure: the spinner is hidden and any
				// server message is shown, put off through setLoadingDialog if the page is hidden.
				if (mDeals == null || mDeals.size() <= 0) {
					final String msg = response != null ? response.getMessage() : null;
					setLoadingDialog(new Runnable() {

						@Override
						public void run() {
							showLoading(false);
							if (!TextUtils.isEmpty(msg)) {
								showInfo(msg);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Prices that were already fetched are applied to the new deals before
							// the rows are bound.
							updateAvailablePriceTexts();
							displayList();
							showLoading(false);
						}
					});

				}
			}

			@Override
			public void onError(Request<PackageDealsResponse> request, Exception exception) {
				Log.e("garsavex", "Get package deals request failed", exception);
				// The error is shown only when the page is visible, or later when it is shown.
				setLoadingDialog(new Runnable() {

					@Override
					public void run() {
						showLoading(false);
						showError(getString(R.string.common_network_error));
					}
				});
			}

			@Override
			public void onCancel(Request<PackageDealsResponse> request) {
				// A cancel only hides the spinner, even while the page is hidden.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showLoading(false);
					}
				});
			}
		};

	public void onClick(View view) {
		// Reload fetches again, and the two filter layouts toggle their wheel containers; any
		// other id goes to the superclass.
		if (view.getId() == R.id.AbstractListActivity__ButtonReload) {
			refreshPackageDealsList();
		} else if (view.getId() == R.id.AbstractActivity__TitleBar_Button) {
			displayList();
		} else if (view.getId() == R.id.ssc_filter_category_layout) {
			toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Category);
		} else if (view.getId() == R.id.ssc_filter_sort_layout) {
			toggleViewVisibility(R.id.Widget_WheelSelectors_WheelContainer_Sort);
		} else {
			super.onClick(view);
		}
	}

	public void onResume() {
		// Re-registers the network listener that onPause removed and loads the list if it is
		// empty.
		doResume();
		super.onResume();
	}

	@Override
	public void onInAppInformationRetrieved(ArrayList<InAppPurchaseInformation> inAppInfoList) {
		// Copies the prices in list order; a null or empty list leaves earlier prices as they
		// were. Prices are applied on the calling thread, while the dialog is dismissed on the UI
		// thread.
		if (inAppInfoList != null && inAppInfoList.size() > 0) {
			mPrices = new String[inAppInfoList.size()];
			int i = 0;
			for (InAppPurchaseInformation inAppPurchaseInformation : inAppInfoList) {
				mPrices[i] = inAppPurchaseInformation.getPrice();
				i++;
			}
			updateAvailablePriceTexts();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissWaitingDialog();
				}
			});
		}
	}

	/**
	 * Collects one product id per deal, in mDeals order, which is the order the prices are later
	 * matched back by index; mDeals must not be null.
	 */
	private void fetchPrices() {
		ArrayList<String> SKUList = new ArrayList<String>();
		for (PackageDeal deal : mDeals) {
			SKUList.add(deal.getInAppProductId());
		}
		updateInAppPurchaseInformation(SKUList);
	}

	/**
	 * Works only when there are both deals and prices. For example, three deals and prices [a, b,
	 * c] get a, b and c in that order, and mHavePrices becomes true.
	 */
	private void updateAvailablePriceTexts() {
		if (mDeals != null) {
			int size = mDeals.size();
			if (size != 0 && mPrices != null && mPrices.length > 0) {
				mHavePrices = true;
				for (int i = 0; i < size; i++) {
					PackageDeal deal = mDeals.get(i);
					deal.setPrice(mPrices[i]);

					// Every promoted deal is written to the same path, so the last one written is
					// the one kept.
					if (deal.isPromotedPackageDeal()) {
						// remember in file only the promoted package deal
						mPromotedPackageDeal =
							new File(getActivity().getFilesDir().getAbsolutePath()
									+ "promotedPackage.bin");
						FileHelper.writeObject(deal, mPromotedPackageDeal);
					}

					// Only rows that exist as child views are changed here, and only for deals not
					// yet owned (uses left of -1).
					if (getListView().getChildAt(i) != null) {
						PackageDealsListAdapter.PackageDealViewHolder holder =
							(PackageDealsListAdapter.PackageDealViewHolder) getListView().getChildAt(i).getTag();
						if (holder != null && deal.getUsesLeft() == -1) {
							holder.priceProgress.setVisibility(View.GONE);
							holder.price.setText(mDeals.get(i).getPrice());
							holder.price.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void refreshAfterPurchase(int selectedCategory) {
	}

	/**
	 * After a purchase the adapter is rebuilt and the list fetched again, so ownership is shown as
	 * it now stands.
	 */
	@Override
	public void onItemAlreadyPurchased() {
		super.onItemAlreadyPurchased();
		initAdapter();
		refreshPackageDealsList();
	}

	@Override
	public boolean onSuccessfulGuidePurchase(String marketProductCode) {
		boolean needToTakeCare = super.onSuccessfulGuidePurchase(marketProductCode);
		initAdapter();
		refreshPackageDealsList();
		return needToTakeCare;
	}

	@Override
	public void onStatusChanged(final NetworkManagerInterface.Status newStatus) {
		// Posted to the UI thread because it rebuilds views; only a change to ONLINE reloads the
		// list.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (newStatus == NetworkManagerInterface.Status.ONLINE) {
					initAdapter();
					refreshPackageDealsList();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		getNetworkManager().removeStatusListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Stops network callbacks while paused; onResume registers again through doResume.
		cleanUp();
		super.onPause();
	}

	private void cleanUp() {
		getNetworkManager().removeStatusListener(this);
	}

	private void addPackageDealsIntro() {
		if (mPackageDealsIntro == null) {
			mPackageDealsIntro =
				inflate(getLayoutInflater(), R.layout.list_text_header, (ViewGroup) null);
			((TextView) mPackageDealsIntro.findViewById(R.id.ListTextHeader_TextView))
				.setText(R.string.package_deal_list_intro);
			// false makes the intro header not selectable.
			getListView().addHeaderView(mPackageDealsIntro, null, false);
		}
	}

	public boolean shouldDisplayPrices() {
		// Prices are shown everywhere except in the mini app.
		return !mIsMiniApp;
	}
}
