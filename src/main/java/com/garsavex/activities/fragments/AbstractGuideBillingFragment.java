/*
 * Takes a guide through purchase, coupon redemption and download inside a fragment. startDownload,
 * startPurchase and enterCouponCodeDialog store the guide in mItemToPurchase, check connectivity
 * and the supported guide version, then ask the server whether a coupon is valid. A valid coupon
 * leads to a download confirmation; otherwise a purchase dialog offers store billing, a free
 * preview, a coupon code or a promoted package deal. Billing outcomes arrive through the public
 * on... methods, which either link a package deal to the device or call downloadOrUpgrade, and
 * downloadOrUpgrade picks a download or an upgrade from the guide's stored purchase state. Every
 * download, upgrade, update or delete is posted to the UI thread and queued on a DownloadService
 * connection that is created lazily and dropped in onPause, with an interstitial ad shown first
 * for modes that bring new content.
 */
package com.garsavex.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.garsavex.DataController;
import com.garsavex.activities.DownloadProgressHandler;
import com.garsavex.activities.IActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.billing.PurchaseDatabase;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.AddDeviceToCouponRequest;
import com.garsavex.network.api.AddDeviceToCouponResponse;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.UsesLeftRequest;
import com.garsavex.network.api.UsesLeftResponse;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The fragment registers itself as the AdListener for the interstitials it creates and passes
 * itself to the billing provider as the callback target; subclasses implement refreshAfterPurchase
 * and may override addUsesLeftNotifications.
 */
public abstract class AbstractGuideBillingFragment extends AbstractFragment implements AdListener {

	protected static final int PREMIUM_GUIDE_PRODUCT_TYPE_ID = 1;
	/**
	 * Compared with a guide's product type id: a guide of type 2 skips billing and goes straight
	 * to a free basic download confirmation, and downloadPremiumGuide also treats type 0 as a
	 * preview.
	 */
	protected static final int BASIC_GUIDE_PRODUCT_TYPE_ID = 2;
	protected static final boolean DEBUG = false;

	/**
	 * The item the current flow acts on, read later by dialogs, billing callbacks and download
	 * steps, and cleared after a completed transaction. Most steps cast it to Guide; within this
	 * class a non-Guide item can only come from onActivityResult, and it is then handled in
	 * handlePurchasedItemType.
	 */
	protected PurchasableItem mItemToPurchase = null;
	/**
	 * Read by purchaseDialog, which offers it as a choice only when its getUsesLeft() returns -1,
	 * and by showPackageDealDescription, which takes its description URL and title from it.
	 */
	protected PackageDeal mPromotedPackageDeal = null;
	/**
	 * Price string from the first retrieved in-app entry; it is written over every '@' in the
	 * purchase dialog's message.
	 */
	protected String mInAppPrice;
	/**
	 * When true, onSuccessfulGuidePurchase expects the test product code from resources instead of
	 * the item's own market code.
	 */
	private boolean mTestMode = false;
	/**
	 * Holds the last purchase dialog built by purchaseDialog or showVerticalPurchaseDialog;
	 * onInAppInformationRetrieved rewrites its message and shows it again, and the choice
	 * listeners dismiss it.
	 */
	private AlertDialog mDialog;
	private PurchaseDatabase mPurchaseDatabase = null;
	/**
	 * These two flags decide which extra choices purchaseDialog offers; when both are false it
	 * starts store billing directly with no dialog.
	 */
	private boolean mShowFreeChoice = true;
	private boolean mShowCouponChoice = true;
	private BillingProvider mBillingProvider;
	/**
	 * False while a restored purchase is being handled, so analytics log a restore instead of a
	 * new purchase; each onSuccessfulGuidePurchase sets it back to true.
	 */
	private boolean mIsNewPurchase = true;
	/**
	 * When true, downloadOrUpgrade skips purchase and restore logging because the download came
	 * from a coupon or a free confirmation; downloadOrUpgrade sets it back to false at the end of
	 * each run.
	 */
	private boolean mIsCouponRedeem = false;
	protected boolean mShowPromotedPackageDealChoice = false;
	/**
	 * Location count formatted by ViewHelper from a TransientGuide and later parsed as an int by
	 * getNumberOfLocationsDependantText. Only startDownload writes it, so the other entry points
	 * reuse whatever value an earlier call left.
	 */
	private String mFormattedNumberOfLocations;
	/**
	 * The uses-left texts last passed to addUsesLeftNotifications, kept so that an identical
	 * response does not redraw them.
	 */
	private ArrayList<String> mCurrentUsesLeftTexts = new ArrayList<String>();

	protected InterstitialAd interstitialAd;
	protected boolean mPackageDealsEnabled;

	/**
	 * The binder and the connection are created together in bindAddGuideService and cleared in
	 * onPause; if either is null, the next download request builds both again.
	 */
	private ServiceBindHelper<DownloadService, DownloadService.LocalBinder> mAddGuideServiceBinder = null;
	private DownloadServiceConnection mAddGuideServiceConnection = null;

	/**
	 * After a package deal purchase or restore is linked to the device, shows the server's message
	 * in an info dialog, forces a fresh uses-left fetch so the new allowance appears, and removes
	 * the waiting dialog that handlePurchasedItemType opened.
	 */
	private ConnectionListener<AddDeviceToCouponResponse> mAddDeviceToCouponResponseListener = new ConnectionListener<AddDeviceToCouponResponse>() {
		@Override
		public void onFinish(Request<AddDeviceToCouponResponse> request, final AddDeviceToCouponResponse response) {
			// Only building the dialog is posted to the UI thread; fetchUsesLeft and
			// dismissWaitingDialog after it run on the callback's own thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = response.getMessage();
                    LinearLayout dialogView = (LinearLayout) inflate(getLayoutInflater(), R.layout.dialog_layout, null);
                    TextView messageTextView = (TextView) dialogView.findViewById(R.id.CustomDialog_messageText);
					messageTextView.setText(message);
					messageTextView.setVisibility(View.VISIBLE);
                    ViewHelper.promptUser(getActivity(),
							getString(R.string.dialog_info_title),
                            dialogView,
							getString(R.string.dialog_ok),
							null,
							null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				}
			});
			fetchUsesLeft(true);
			dismissWaitingDialog();
		}

		@Override
		public void onError(Request<AddDeviceToCouponResponse> request, Exception exception) {
			Log.e("garsavex", "Add device to coupon request failed", exception);
		}

		@Override
		public void onCancel(Request<AddDeviceToCouponResponse> request) {
		}

		@Override
		public void onStart(Request<AddDeviceToCouponResponse> request) {
		}
	};

	/**
	 * A result is cached in the app state so that later fetchUsesLeft(false) calls can reuse it
	 * without a request, and is then passed on to updateUsesLeftInfo; a failure calls
	 * addUsesLeftNotifications with null.
	 */
	protected ConnectionListener<UsesLeftResponse> mUsesLeftResponseListener = new ConnectionListener<UsesLeftResponse>() {
		@Override
		public void onStart(Request<UsesLeftResponse> request) {
		}

		@Override
		public void onFinish(Request<UsesLeftResponse> request, UsesLeftResponse response) {
			getAppState().setUsesLeftResponse(response);
			updateUsesLeftInfo(response);
		}

		@Override
		public void onError(Request<UsesLeftResponse> request, Exception exception) {
			Log.e("garsavex", "Could not retrieve uses left!");
			addUsesLeftNotifications(null);
		}

		@Override
		public void onCancel(Request<UsesLeftResponse> request) {
			//nothing to do here
		}
	};

	/**
	 * Passes the texts on only when nothing is stored yet or the list differs by List.equals. For
	 * example, a stored ["2 left"] and a response of ["2 left"] leave the notifications untouched,
	 * while ["1 left"] replaces the stored list and redraws. An empty stored list always redraws.
	 */
	private void updateUsesLeftInfo(UsesLeftResponse response) {
		if (mCurrentUsesLeftTexts.isEmpty() || !mCurrentUsesLeftTexts.equals(response.getUsesLeft())) {
			mCurrentUsesLeftTexts = response.getUsesLeft();
			addUsesLeftNotifications(response.getUsesLeft());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The purchase database and the billing provider are shared instances fetched once per
		// creation; onDestroy stops billing and drops the database reference.
		mPurchaseDatabase = PurchaseDatabase.getInstance(getActivity());
		mTestMode = getResources().getBoolean(R.bool.inapp_mode_test);
		mPackageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
		mBillingProvider = BillingFactory.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If a binder still exists on resume, it is bound again and the connection reference is
		// cleared, so the next bindAddGuideService call builds a new connection and binder.
		if (mAddGuideServiceBinder != null) {
			mAddGuideServiceBinder.doBindService();
			mAddGuideServiceConnection = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unbinding on pause and clearing both references makes the first request after resume
		// create and bind a new connection with a new progress handler.
		if (mAddGuideServiceBinder != null) {
			mAddGuideServiceBinder.doUnbindService();
			mAddGuideServiceConnection = null;
			mAddGuideServiceBinder = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBillingProvider != null) {
			mBillingProvider.stopBilling();
		}
		mPurchaseDatabase = null;
	}

	/**
	 * Entry point for downloading a listed guide. Guides of the basic product type go straight to
	 * a free-download confirmation. Every other type goes through startPurchase with both the free
	 * and coupon choices enabled, which overwrites the showFreeChoice value stored here.
	 */
	public void startDownload(Guide guideToPurchase, boolean showFreeChoice) {
		mShowFreeChoice = showFreeChoice;
		mItemToPurchase = guideToPurchase;

		// Only TransientGuide carries a communicated location count; for other types the call only
		// logs, and mFormattedNumberOfLocations keeps its previous value.
		if (mItemToPurchase instanceof TransientGuide) {
			mFormattedNumberOfLocations = ViewHelper.getCommunicatedLocationNumberFormat(((TransientGuide) mItemToPurchase).getCommunicatedNumberOfLocations());
		} else {
			Log.e("garsavex", "Class inconsistency: expected TransientGuide, received: " + mItemToPurchase.getClass().getName());
		}

		NetworkManager networkManager = getNetworkManager();
		// An offline device gets only an alert; checkGuideVersion shows its own dialog when it
		// fails, so neither failing branch needs more handling.
		if (networkManager.getStatus(getApplicationContext()) != NetworkManagerInterface.Status.ONLINE) {
			showOfflineAlert();
		} else if (checkGuideVersion()) {
			if (guideToPurchase.getProductTypeId() == BASIC_GUIDE_PRODUCT_TYPE_ID) {
				confirmDownloadDialog(getString(R.string.billing_choice_basic_free), false);
			} else {
				startPurchase(guideToPurchase, true, true);
			}
		}
	}

	/**
	 * A stored guide version of 0 skips the check. Otherwise a version above
	 * max_guide_version_supported shows an update question and returns false so the caller stops;
	 * for example, a stored 5 against a maximum of 4. The positive button opens the Play Store
	 * intent built by ActivityHelper, and the other button only closes the dialog.
	 */
	private boolean checkGuideVersion() {
		UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
		boolean supported = true;
		if (usp.getGuideVersion() != 0
				&& (usp.getGuideVersion() > getResources().getInteger(R.integer.max_guide_version_supported))) {
			ViewHelper.showQuestion(
					getResources().getString(R.string.dialog_app_outdated_title),
					getResources().getString(R.string.dialog_app_outdated_text),
					getResources().getString(R.string.dialog_app_outdated_upgrade_now),
					getResources().getString(R.string.dialog_app_outdated_upgrade_later),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent playStoreIntent = ActivityHelper.createPlayStoreIntent(getApplicationContext());
								AbstractGuideBillingFragment.this.getActivity().startActivity(playStoreIntent);
							}
						}
					}, AbstractGuideBillingFragment.this.getActivity());
			supported = false;
		}
		return supported;
	}

	/**
	 * A guide counts as owned when the purchase database records its in-app product id, or when a
	 * stored guide whose name equals guideToPurchase.toString(), ignoring case, is PREMIUM. An
	 * owned guide goes to a confirmation with the already-bought message. Otherwise the server is
	 * asked whether a coupon without a code is valid for this location and product, and
	 * CouponRequestListener takes the flow from there.
	 */
	public void startPurchase(Guide guideToPurchase, boolean showFreeChoice, boolean showCouponChoice) {
		mShowFreeChoice = showFreeChoice;
		mShowCouponChoice = showCouponChoice;
		mItemToPurchase = guideToPurchase;

		NetworkManager networkManager = getNetworkManager();
		if (networkManager.getStatus(getApplicationContext()) != NetworkManagerInterface.Status.ONLINE) {
			showOfflineAlert();
		} else if (checkGuideVersion()) {
			try {
				boolean isPreinstalledGuideORPremiumBought = false;
				for (Guide guide : DataController.getInstance().getGuides(this, null)) {
					if (guide.getName().equalsIgnoreCase(guideToPurchase.toString())) {
						if (guide.getPurchaseState() == GuidePurchaseState.PurchaseState.PREMIUM) {
							isPreinstalledGuideORPremiumBought = true;
							break;
						}
					}
				}

				if (!mPurchaseDatabase.isItemPurchased(mItemToPurchase.getInAppProductId()) && !isPreinstalledGuideORPremiumBought) {
					CouponRequest hasCouponRequest =
							new CouponRequest(getApplicationContext(),
									getLanguage(),
									CouponRequest.CouponRequestType.HAS_VALID,
									((Guide) mItemToPurchase).getLocationId(),
									mItemToPurchase.getInAppProductId(), null);
					// The waiting dialog is posted to the UI thread; CouponRequestListener
					// dismisses it in its finish, error and cancel callbacks.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showWaitingDialog();
						}
					});
					getAsync(hasCouponRequest, new CouponRequestListener());
				} else {
					confirmDownloadDialog(getString(R.string.billing_already_bought), false);
				}
			} catch (Exception e) {
				// Any failure here, including the database lookups, is only logged, and the flow
				// ends with no dialog.
				Log.e("garsavex", "could not check if item was already bought", e);
			}
		}
	}

	/**
	 * Only dismisses the waiting dialog; several billing outcome handlers call it as their last
	 * step.
	 */
	public void cleanup() {
		dismissWaitingDialog();
	}

	/**
	 * Opens an input dialog. If the input was valid, the coupon is redeemed on the server and the guide is downloaded
	 */
	public void enterCouponCodeDialog(Guide guideToPurchase) {
		if (this.checkGuideVersion()) {
			this.mItemToPurchase = guideToPurchase;
			enterCouponCodeDialog();
		}
	}

	/**
	 * Builds the coupon dialog from the shared dialog layout, with the code field inserted into
	 * its content container. On OK, the entered text is checked with a HAS_VALID request for the
	 * current item, and CodeCouponRequestListener then redeems the code and downloads, or reports
	 * an invalid code. The keyboard is hidden whichever button is pressed.
	 */
	private void enterCouponCodeDialog() {
        mDialogView = (LinearLayout) inflate(getLayoutInflater(), R.layout.dialog_layout, null);
        View editTextView = inflate(getLayoutInflater(), R.layout.dialog_coupon_code, null);
        LinearLayout contentContainer = (LinearLayout) mDialogView.findViewById(R.id.CustomDialog__ContentContainer);
        contentContainer.addView(editTextView);

		final EditText input = (EditText) editTextView.findViewById(R.id.DialogCoupon__Code);
		input.setInputType(49);
		input.setContentDescription("dialog_coupon_code");

		String guideName = getString(R.string.billing_coupon_dialog);
		AlertDialog dialog = promptUser(guideName, mDialogView, getString(R.string.dialog_ok), getString(R.string.CANCEL), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideSoftTouchKeyboard(input);
				if (which == DialogInterface.BUTTON_POSITIVE) {

					String code = input.getText().toString();

					CouponRequest hasCouponRequest =
							new CouponRequest(getApplicationContext(),
									getLanguage(),
									CouponRequest.CouponRequestType.HAS_VALID,
									((Guide) mItemToPurchase).getLocationId(),
									mItemToPurchase.getInAppProductId(), code);
					getAsync(hasCouponRequest, new CodeCouponRequestListener(code));
				}
			}
		});
		// Forces the soft keyboard open as the dialog window appears, so the code can be typed at
		// once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Passes the current item and this fragment to the billing provider and starts the store flow,
	 * so the provider can report through the fragment's public on... outcome methods. The waiting
	 * dialog is removed on the UI thread once billing has started.
	 */
	protected void startMarketBilling() {
		mBillingProvider.init(AbstractGuideBillingFragment.this.getActivity(), mItemToPurchase, AbstractGuideBillingFragment.this);
		mBillingProvider.startBilling();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissWaitingDialog();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("garsavex", "DDEBUG onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
		// Request code 10 is the one showPackageDealDescription uses for the package deal screen.
		// Only result code 2 continues: it takes the PurchasableItem from the
		// "purchasable_item_key" extra as the new item and starts store billing for it. Other
		// request codes go to the billing provider first and reach the superclass only when the
		// provider returns false.
		if (requestCode == 10) {
			if (resultCode == 2) {
				mItemToPurchase = (PurchasableItem) data.getExtras().get("purchasable_item_key");
				startMarketBilling();
			}
		} else if (!mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * premiumChoice is always set, so the common dialog is used whenever the free, coupon or
	 * package deal label is missing. The vertical layout with a package deal button appears only
	 * when all four labels are set. For example, a BASIC_FREE guide never gets a package deal
	 * label and so always gets the common dialog.
	 */
	private void purchaseDialog() {
		// Without a coupon or free choice the market billing starts directly.
		if (mShowCouponChoice || mShowFreeChoice) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String guideName = null;
					String freeChoice = null;
					String couponChoice = null;
					String premiumChoice = null;
					String promotedPackageDealChoice = null;
					String titleText = null;
					// A basic free guide is offered a paid basic upgrade, with texts that name the
					// guide; any other guide gets the location-count text and the premium label.
					if (((Guide) mItemToPurchase).getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
						guideName = getString(R.string.billing_choice_basic_upgrade, ((Guide) mItemToPurchase).getName());
						titleText = getString(R.string.billing_choice_title_basic_free, ((Guide) mItemToPurchase).getName());
						premiumChoice = getString(R.string.billing_choice_basic_paid);
					} else {
						titleText = getString(R.string.billing_choice_title, ((Guide) mItemToPurchase).getName());
						guideName = getNumberOfLocationsDependantText(R.string.billing_choice, R.string.billing_choice_no_locations);
						premiumChoice = getString(R.string.billing_choice_premium);

						if (mPromotedPackageDeal != null) {
							if (mPromotedPackageDeal.getUsesLeft() == -1) {
								promotedPackageDealChoice = mPromotedPackageDeal.getProductButtonTitle();
							}
						}
					}

					if (mShowFreeChoice) {
						freeChoice = getString(R.string.billing_choice_free);
					}

					if (mShowCouponChoice) {
						couponChoice = getString(R.string.billing_choice_coupon);
					}

					if ((premiumChoice == null)
							|| (freeChoice == null)
							|| (promotedPackageDealChoice == null)
							|| (couponChoice == null)) {
						// The neutral label falls back to the package deal label only when there
						// is no free label and a promoted deal exists; that label can still be
						// null when the deal's usesLeft is not -1.
						String neutralString = freeChoice;
						if (StringUtils.isEmptyString(freeChoice)) {
							if (mPromotedPackageDeal != null) {
								neutralString = promotedPackageDealChoice;
							}
						}
						// The common dialog reports its buttons to DownloadChoiceListener and is
						// kept in mDialog so that a later price update can reach it.
						mDialog = ViewHelper.prepareCommonDialog(getActivity(), premiumChoice, neutralString, couponChoice,
								new DownloadChoiceListener(), android.R.drawable.ic_dialog_info, titleText, guideName);
					} else {
						showVerticalPurchaseDialog(titleText, guideName, promotedPackageDealChoice);
					}

					// update the price of the item
					if (getResources().getBoolean(R.bool.fetch_in_app_info_before_purchase_dialog)) {
						ArrayList<String> SKUList = new ArrayList<String>();
						SKUList.add(mItemToPurchase.getInAppProductId());
						mDialog.dismiss();
						updateInAppPurchaseInformation(SKUList);
					} else {
						TextView mCustomDialog_MessageTextText = (TextView) mDialog.findViewById(R.id.CustomDialog_messageText);

						if (mCustomDialog_MessageTextText.getText().toString().contains("%s")) {
							mCustomDialog_MessageTextText.setText(mCustomDialog_MessageTextText.getText().toString().replace("%s", ((Guide) mItemToPurchase).getName()));
						}
					}
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startMarketBilling();
				}
			});
		}
	}

	/**
	 * Shows a yes/no download confirmation for the current guide on the UI thread. It sets
	 * mIsCouponRedeem to true for both values of redeemCoupon, so the downloadOrUpgrade that
	 * follows logs no purchase or restore. redeemCoupon is passed only to ConfirmDownloadListener,
	 * which decides whether a coupon is redeemed.
	 */
	private void confirmDownloadDialog(final String message, final boolean redeemCoupon) {
		mIsCouponRedeem = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String text = message;
				String titleText = getString(R.string.billing_choice_title, ((Guide) mItemToPurchase).getName());

				// A null or empty message falls back to the generic download question; for a basic
				// product type guide, the location-dependent free text replaces whatever message
				// was passed.
				if (text == null || text.length() == 0) {
					text = getString(R.string.service_download_dialog);
				}

				if (((Guide) mItemToPurchase).getProductTypeId() == BASIC_GUIDE_PRODUCT_TYPE_ID) {
					text = getNumberOfLocationsDependantText(R.string.billing_choice_basic_free, R.string.billing_choice_basic_free_no_locations);
				}

				AlertDialog dial = showQuestion(text, getString(R.string.service_download_dialog_yes), getString(R.string.service_download_dialog_no),
						new ConfirmDownloadListener(redeemCoupon));

                // The title is written into the dialog's custom title view after the dialog is
                // created, and before it is made cancelable and shown.
                TextView customDialogTitle = (TextView) dial.findViewById(R.id.CustomDialog_titleText);
				customDialogTitle.setText(titleText);

				dial.setCancelable(true);
				dial.show();

				ViewHelper.setDialogContentView(dial);
			}
		});
	}

	/**
	 * Asks the server to redeem the coupon for the current item; code is null when the server
	 * already reported a valid coupon without one. Only a finished response is logged, as both a
	 * coupon redeem and a free download; errors and cancels are ignored. The caller's download
	 * does not wait for this asynchronous request.
	 */
	private void redeemCoupon(final String code) {
		try {
			CouponRequest request = new CouponRequest(getApplicationContext(),
					getLanguage(), CouponRequest.CouponRequestType.REDEEM, ((Guide) mItemToPurchase).getLocationId(), mItemToPurchase.getInAppProductId(),
					code);
			getAsync(request, new ConnectionListener<CouponResponse>() {

				@Override
				public void onStart(Request<CouponResponse> request) {
				}

				@Override
				public void onFinish(Request<CouponResponse> request, CouponResponse response) {
					FlurryHelper.logCouponRedeem(AbstractGuideBillingFragment.this, ((Guide) mItemToPurchase), code);
					FlurryHelper.logFreeDownload(AbstractGuideBillingFragment.this, (Guide) mItemToPurchase, true, code);
				}

				@Override
				public void onError(Request<CouponResponse> request, Exception exception) {
				}

				@Override
				public void onCancel(Request<CouponResponse> request) {
				}
			});
		} catch (Exception e) {
			Log.e("garsavex", "coupon redemption failed", e);
		}
	}

	/**
	 * Sorts guides newest first by the guide timestamp of their first purchase record. For
	 * example, with timestamps 100 for one and 200 for other, one is earlier, so compare returns 1
	 * and other sorts first. Equal timestamps, or an OrMapperException, give 0.
	 */
	private Comparator<Guide> mGuideDownloadDateComparator = new Comparator<Guide>() {

		@Override
		public int compare(Guide one, Guide other) {
			try {
				Date dateOne = one.getPurchaseInfo().first().getTimestampGuide();
				Date dateOther = other.getPurchaseInfo().first().getTimestampGuide();

				if (dateOne.before(dateOther)) {
					return 1;
				}

				if (dateOther.before(dateOne)) {
					return -1;
				}
			} catch (OrMapperException e) {
				e.printStackTrace();
			}

			return 0;
		}
	};

	/**
	 * On the first start, offers an update of the given guide if it is the most recently downloaded one.
	 */
	public void updateGuideOnFirstAppstart(Guide guide) {
		// The preference flag is set only after the dialog is shown, so when the newest guide is a
		// different one the check runs again on later calls. The check needs a connected network
		// and at least one stored guide. Tapping the info dialog and cancelling it both start an
		// update that does not open the guide afterwards.
		UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
		if (!usp.isFirstStartupGuideDownloaded() && getNetworkManager().isActiveNetworkConnected()) {
			// The copy is sorted, not the list DataController returned.
			List<Guide> guides = new ArrayList<Guide>(DataController.getInstance().getGuides(getIActivity(), null));
			if (guides.size() > 0) {
				Collections.sort(guides, mGuideDownloadDateComparator);

				if (guides.get(0).getLocationId() == guide.getLocationId()) {

					final Guide selectedGuide = guide;

					final AlertDialog dialog = ViewHelper.showInfo(getResources().getString(R.string.service_download_dialog_guide_update_title), getResources()
							.getString(R.string.update_guide_progress_detail), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, int which) {
							updateGuide(selectedGuide, false);
						}
					}, getActivity());

					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							updateGuide(selectedGuide, false);
						}
					});

					usp.setFirstStartupGuideDownloaded(true);

				}
			}
		}
	}

	private IActivity getIActivity() {
		return this;
	}

	/**
	 * Runs for a bought or restored Guide. mItemToPurchase is cleared after downloadOrUpgrade
	 * returns; the posted download task holds its own reference to the guide.
	 */
	private void startDownloadAfterTransaction(String inAppPurchaseId) {
		dismissWaitingDialog();

		try {
			downloadOrUpgrade(inAppPurchaseId);
		} catch (Exception e) {
			Log.e("garsavex", "purchase failed", e);
		}
		mItemToPurchase = null;
		cleanup();
	}

	/**
	 * Accepts the store's product code only when it matches the item's market code, or the test
	 * code from resources in test mode; a null expected code accepts any code. A match is handled
	 * as a new purchase through handlePurchasedItemType. A mismatch logs a warning and returns
	 * false with no further steps.
	 */
	public boolean onSuccessfulGuidePurchase(String marketProductCode) {
		boolean success = true;
		mIsNewPurchase = true;

		String productCode = mItemToPurchase.getMarketProductCode();
		if (mTestMode) {
			productCode = getString(R.string.inapp_test_purchased);
		}

		if (productCode != null && !productCode.equals(marketProductCode)) {
			Log.w("garsavex", "got invalid item id:" + marketProductCode + ", for productId:" + productCode);
			success = false;
		} else {
			handlePurchasedItemType(mItemToPurchase);
		}

		return success;
	}

	/**
	 * A restored purchase goes through the same handling with mIsNewPurchase set to false, so
	 * analytics log a restore. Without a current item or product id, the method only cleans up and
	 * logs.
	 */
	public void onItemAlreadyPurchased() {
		mIsNewPurchase = false; // item is restored

		if ((mItemToPurchase != null) && (mItemToPurchase.getInAppProductId() != null)) {
			handlePurchasedItemType(mItemToPurchase);
		} else {
			cleanup();
			Log.e("garsavex", "not guide selected (already bought) for upgrading");
		}
	}

	/**
	 * This handler and the error handlers below show the billing provider's own message resource,
	 * or a fixed cancel text, and end with cleanup, all on the UI thread.
	 */
	public void onInvalidInappPurchaseId() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showError(getString(R.string.billing_error), getString(mBillingProvider.getResourceBillingNotSupported()));
				cleanup();
			}
		});
	}

	public void onPurchaseError() {
		onPurchaseError(null);
	}

	/**
	 * When errorInfo is given, it is appended on a new line after the provider's generic failure
	 * text.
	 */
	public void onPurchaseError(final String errorInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String error = getString(mBillingProvider.getResourceBillingFailed());
				if (errorInfo != null) {
					error = error + "\n" + errorInfo;
				}

				showError(getString(R.string.billing_error), error);
				cleanup();
			}
		});
	}

	public void onPurchaseCancelled() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showError(getString(R.string.billing_error), getString(R.string.billing_cancelled));
				cleanup();
			}
		});
	}

	/**
	 * Removes the item from the purchase database first; if that throws, the guide is not deleted
	 * from the guide database either, because both calls share one try block.
	 */
	public void onGuideDeleteRequested(String itemId) {
		try {
			mPurchaseDatabase.removeItem(itemId);
			DatabaseManager.connectedInstance(getApplicationContext(), null).deleteGuide(getLanguage(), itemId);
		} catch (Exception e) {
			Log.e("garsavex", "Could not remove from purchased items", e);
		}
	}

	/**
	 * The waiting dialog is dismissed on the calling thread, then again inside the UI task before
	 * the error is shown.
	 */
	public void onBillingNotSupported() {
		Log.w("garsavex", "---> could not connect for billing check!");
		dismissWaitingDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissWaitingDialog();
				showError(getString(R.string.billing_error), getString(R.string.billing_cannot_connect_message));
			}
		});
	}

	/**
	 * Creates a new interstitial whose ad unit depends on the placement and the guide's purchase
	 * state, and starts loading it; onReceiveAd shows it once it has loaded.
	 */
	protected void showInterstitial(Guide mGuide, AdsHelper.Placement mPlacement) {
		String adUnitID = AdsHelper.getAdUnit(this.getActivity(), mPlacement, AdsHelper.AdType.INTERSTITIAL, mGuide.getPurchaseState());
		this.interstitialAd = new InterstitialAd(this.getActivity(), adUnitID);

		Log.i("Ads", "adunit:" + adUnitID);
		interstitialAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(this.getActivity(), mGuide, null, null));
		interstitialAd.setAdListener(this);
	}

	/**
	 * A PackageDeal is linked to this device by an AddDeviceToCoupon request without a code, and a
	 * waiting dialog stays up until mAddDeviceToCouponResponseListener finishes; analytics tell a
	 * new purchase from a restore by mIsNewPurchase. A Guide starts the download, and any other
	 * item type is ignored.
	 */
	private void handlePurchasedItemType(PurchasableItem purchasedItem) {
		if (purchasedItem instanceof PackageDeal) {
			AddDeviceToCouponRequest request = new AddDeviceToCouponRequest(
					getApplicationContext(),
					getLanguage(),
					null,
					purchasedItem.getInAppProductId());
			showWaitingDialog();
			getAsync(request, mAddDeviceToCouponResponseListener);
			if (mIsNewPurchase) {
				FlurryHelper.logPackageDealPurchase(this, ((PackageDeal) purchasedItem));
			} else {
				FlurryHelper.logInAppPurchaseRestore(this, purchasedItem, PackageDeal.class.getSimpleName());
			}
		} else if (purchasedItem instanceof Guide) {
			startDownloadAfterTransaction(purchasedItem.getInAppProductId());
		}
	}

	/**
	 * Records the item as purchased; if that throws anything, the purchase database initialization
	 * is reset and the method goes on without the record. It then looks up the stored purchase
	 * state by location id, trip id and language and uses the first row. PREVIEW upgrades to
	 * premium and BASIC_FREE upgrades to basic paid. No row, or any other state, starts a fresh
	 * download whose state comes from the product type.
	 */
	private void downloadOrUpgrade(String itemId) throws NoSuchAlgorithmException, DatabaseManagerException,
			OrMapperException {
		boolean isUpgrade = false;
		try {
			mPurchaseDatabase.addPurchasedItem(itemId);
		} catch (Throwable e) {
			mPurchaseDatabase.resetInitialization(getActivity());
		}

		GuidePurchaseState guidePurchaseState = new GuidePurchaseState();
		guidePurchaseState.setGuideId(((Guide) mItemToPurchase).getLocationId());
		guidePurchaseState.setTripId(((Guide) mItemToPurchase).getTripId());
		guidePurchaseState.setLanguage(((Guide) mItemToPurchase).getLanguage());

		ResultSet<GuidePurchaseState> gpsRs = DatabaseManager.connectedInstance(getApplicationContext(), null).getResultSet(guidePurchaseState);

		final GuidePurchaseState first = gpsRs.first();

		if (first != null && first.getState() == GuidePurchaseState.PurchaseState.PREVIEW) {
			upgradeToPremiumGuide(((Guide) mItemToPurchase));
			isUpgrade = true;
		} else if (first != null && first.getState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
			upgradeToBasicPaidGuide(((Guide) mItemToPurchase));
			isUpgrade = true;
		} else {
			downloadPremiumGuide(((Guide) mItemToPurchase));
		}

		// Coupon and free confirmations skip purchase analytics; the flag is reset afterwards so
		// the next store purchase is logged.
		if (!mIsCouponRedeem) {
			if (mIsNewPurchase) {
				FlurryHelper.logGuidePurchase(this, (Guide) mItemToPurchase, isUpgrade);
			} else {
				FlurryHelper.logInAppPurchaseRestore(this, mItemToPurchase, Guide.class.getSimpleName());
			}
		}
		mIsCouponRedeem = false;
	}

	/**
	 * The purchase state is set on the guide object before it is queued; preview and basic
	 * downloads are both logged as free downloads without a coupon.
	 */
	private void downloadPreviewGuide(Guide guide) {
		guide.setPurchaseState(GuidePurchaseState.PurchaseState.PREVIEW);
		FlurryHelper.logFreeDownload(this, guide, false, null);
		postDownloadRequest(guide, Mode.download);
	}

	public void downloadBasicGuide(Guide guide) {
		guide.setPurchaseState(GuidePurchaseState.PurchaseState.BASIC_FREE);
		FlurryHelper.logFreeDownload(this, guide, false, null);
		postDownloadRequest(guide, Mode.download);
	}

	/**
	 * Product type 2 becomes BASIC_FREE, 0 becomes PREVIEW and any other value becomes PREMIUM;
	 * for example, type 1 downloads as premium.
	 */
	private void downloadPremiumGuide(Guide guide) {
		if (guide.getProductTypeId() == BASIC_GUIDE_PRODUCT_TYPE_ID) {
			guide.setPurchaseState(GuidePurchaseState.PurchaseState.BASIC_FREE);
		} else if (guide.getProductTypeId() == 0) { // PREVIEW GUIDE
			guide.setPurchaseState(GuidePurchaseState.PurchaseState.PREVIEW);
		} else {
			guide.setPurchaseState(GuidePurchaseState.PurchaseState.PREMIUM);
		}
		postDownloadRequest(guide, Mode.download);
	}

	/**
	 * Upgrades post Mode.upgrade, which the two-argument postDownloadRequest turns into a request
	 * that does not open the cover afterwards.
	 */
	private void upgradeToPremiumGuide(Guide guide) {
		guide.setPurchaseState(GuidePurchaseState.PurchaseState.PREMIUM);
		postDownloadRequest(guide, Mode.upgrade);
	}

	private void upgradeToBasicPaidGuide(Guide guide) {
		guide.setPurchaseState(GuidePurchaseState.PurchaseState.BASIC_PAID);
		postDownloadRequest(guide, Mode.upgrade);
	}

	/**
	 * Map, photo and delete requests pass false for opening the guide and show no interstitial,
	 * because postDownloadRequest shows ads only for update, download, upgrade and download_all.
	 * Of these helpers, only downloadAll is gated by checkGuideVersion.
	 */
	public void downloadMap(Guide guide) {
		postDownloadRequest(guide, Mode.download_map, false);
	}

	public void downloadAll(Guide guide) {
		if (checkGuideVersion()) {
			postDownloadRequest(guide, Mode.download_all, false);
		}
	}

	public void downloadPhotos(Guide guide) {
		postDownloadRequest(guide, Mode.download_photo, false);
	}

	public void deleteGuide(Guide guide) {
		postDownloadRequest(guide, Mode.delete_guide, false);
	}

	public void deleteMap(Guide guide) {
		postDownloadRequest(guide, Mode.delete_map, false);
	}

	public void deletePhotos(Guide guide) {
		postDownloadRequest(guide, Mode.delete_photos, false);
	}

	/**
	 * bindAddGuideService creates a connection if onPause dropped it, so
	 * mAddGuideServiceConnection is non-null when cancelRequest is called on it.
	 */
	public void cancelRequest() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				bindAddGuideService(true);
				mAddGuideServiceConnection.cancelRequest();
			}
		});
	}

	/**
	 * A null guide is ignored; offline devices and unsupported guide versions stop at their
	 * dialogs. openGuideAfterUpdate reaches the preferences only when a new service connection is
	 * created.
	 */
	protected void updateGuide(final Guide selectedGuide, boolean openGuideAfterUpdate) {
		if (selectedGuide != null) {
			NetworkManager networkManager = getNetworkManager();
			if (networkManager.getStatus(getApplicationContext()) != NetworkManagerInterface.Status.ONLINE) {
				showOfflineAlert();
			} else if (checkGuideVersion()) {
				postDownloadRequest(selectedGuide, Mode.update, openGuideAfterUpdate);
			}
		}
	}

	/**
	 * Opening the cover defaults to true; upgrades are the only exception.
	 */
	private void postDownloadRequest(final Guide guide, final Mode mode) {
		boolean openCover = true;

		if (mode == Mode.upgrade) {
			openCover = false;
		}

		postDownloadRequest(guide, mode, openCover);
	}

	/**
	 * Everything runs on the UI thread: an interstitial is requested for modes that bring new
	 * content, then the guide and mode are queued on the service connection. bindAddGuideService
	 * must run first, because mAddGuideServiceConnection can be null at this point.
	 */
	private void postDownloadRequest(final Guide guide, final Mode mode, final boolean openGuideAfterUpdate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (mode) {
				case update:
				case download:
				case upgrade:
				case download_all:
					showInterstitial(guide, AdsHelper.Placement.DOWNLOAD);
					break;
				default:
					break;
				}

				bindAddGuideService(openGuideAfterUpdate);
				mAddGuideServiceConnection.addGuide(guide, mode);
			}
		});
	}

	/**
	 * Creates and binds a new connection only when the binder or the connection is missing. The
	 * open-after-download flag and a cleared download-finished flag are written to preferences at
	 * that moment, so requests made while a connection exists leave those preferences unchanged.
	 */
	private void bindAddGuideService(boolean openGuideAfterUpdate) {
		if (mAddGuideServiceBinder == null || mAddGuideServiceConnection == null) {
			DownloadProgressHandler progressHandler = new DownloadProgressHandler(this);
			UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
			usp.setOpenGuideAfterDownload(openGuideAfterUpdate);
			usp.setGuideDownloadFinished(false);
			Log.e("garsavex", "DDEBUG creating DownloadServiceConnection");
			mAddGuideServiceConnection = new DownloadServiceConnection(progressHandler);
			mAddGuideServiceBinder = new ServiceBindHelper<DownloadService, DownloadService.LocalBinder>(DownloadService.class, getActivity(), mAddGuideServiceConnection);
			mAddGuideServiceBinder.doBindService();
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		// Called when an interstitial ad is dismissed.
		Log.e("garsavex", "onDismissScreen" + arg0);
		// checkForOpenGuide
		UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
		// Works with the download through preferences. If the download finished while the ad was
		// showing, the cover flow for the current item opens now, clearing the activities above it
		// and marked as a first open. Otherwise the open-after-download flag is set again, since
		// onPresentScreen cleared it.
		if (usp.isGuideDownloadFinished()) { // ad finished after download
			Intent intent = ActivityHelper.createCoverflowIntent(this, (Guide) mItemToPurchase);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("MainCoverFlowActivity_Key_FirstOpen", true);
			startActivity(intent);
		} else { // ad started guide download --> open the cover flow after guide download
			usp.setOpenGuideAfterDownload(true);
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Called when an ad request failed.
		Log.i("garsavex", "onFailedToReceiveAd" + arg0);
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		// Called just before the application goes into background.
		Log.i("garsavex", "onLeaveApplication" + arg0);
	}

	/**
	 * Clearing the open-after-download flag while the ad is visible pairs with onDismissScreen,
	 * which either opens the guide itself or sets the flag again.
	 */
	@Override
	public void onPresentScreen(Ad arg0) {
		// Called when an interstitial ad is presented on the screen.
		Log.i("garsavex", "onPresentScreen" + arg0);
		// clear checker for open guide
		DataController.getInstance().getUserSharedPreferences(getApplicationContext()).setOpenGuideAfterDownload(false);
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Called when an interstitial ad finished loading..
		Log.i("garsavex", "onReceiveAd" + arg0);
		// Only the interstitial created last is shown; a late load of an earlier ad is ignored,
		// because showInterstitial replaces the field.
		if (arg0 == interstitialAd) {
			interstitialAd.show();
		}
	}

	/**
	 * Shows the waiting dialog, reinitializes the provider for the current item and requests
	 * details for the given SKUs; onInAppInformationRetrieved is where a returned price list is
	 * applied.
	 */
	public void updateInAppPurchaseInformation(ArrayList<String> SKUList) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showWaitingDialog();
			}
		});
		if (mBillingProvider != null) {
			mBillingProvider.init(AbstractGuideBillingFragment.this.getActivity(), mItemToPurchase, AbstractGuideBillingFragment.this);
			mBillingProvider.retrieveInAppPurchaseDetails(SKUList);
		} else {
			Log.e("garsavex", "mBillingProvider is null - skipping update of inapp purchase info");
		}
	}

	/**
	 * Dismisses the waiting dialog. If a purchase dialog exists, the price of the first entry is
	 * written over every '@' in its message, so "Buy for @" becomes "Buy for 2,99 €". A null or
	 * empty list replaces the message with the no-price text instead. The dialog is shown in both
	 * cases.
	 */
	public void onInAppInformationRetrieved(ArrayList<InAppPurchaseInformation> inAppInfoList) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissWaitingDialog();
			}
		});
		if (mDialog != null) {
			TextView mCustomDialog_MessageTextText = (TextView) mDialog.findViewById(R.id.CustomDialog_messageText);
			String text;
			if (inAppInfoList == null || inAppInfoList.isEmpty()) {
				text = getNumberOfLocationsDependantText(R.string.billing_choice_no_price, R.string.billing_choice_no_price);
				mCustomDialog_MessageTextText.setText(text);
				Log.v("garsavex", "No price available, could not update dialog text!");
			} else {
				mInAppPrice = inAppInfoList.get(0).getPrice();
				mCustomDialog_MessageTextText.setText(mCustomDialog_MessageTextText.getText().toString().replace("@", mInAppPrice));
			}
			mDialog.show();
		}
	}

	/**
	 * Uses the count-bearing string only when the formatted count parses to an integer above 10:
	 * "25" gives the first resource with "25" inserted, while "8" or a null count gives the
	 * alternative text.
	 */
	private String getNumberOfLocationsDependantText(int numberAvailableStringResource, int alternativeStringResource) {
		String text;
		if (mFormattedNumberOfLocations != null && Integer.parseInt(mFormattedNumberOfLocations) > 10) {
			text = getString(numberAvailableStringResource, mFormattedNumberOfLocations);
		} else {
			text = getString(alternativeStringResource);
		}
		return text;
	}

	/**
	 * Opens the promoted deal's description page for a result under request code 10, the code that
	 * onActivityResult checks.
	 */
	private void showPackageDealDescription() {
		Intent packageDealIntent = ActivityHelper.createPurchaseWebViewUrlIntent(getActivity(), mPromotedPackageDeal.getProductDescriptionUrl(),
				mPromotedPackageDeal.getProductTitle(), mPromotedPackageDeal);

		getActivity().startActivityForResult(packageDealIntent, 10);
	}

	/**
	 * Shows a vertical layout for the purchase dialog button section
	 */
	private void showVerticalPurchaseDialog(String titleText, String message, String packageDealText) {
		// Inserts the vertical button block into the shared dialog layout and routes clicks on
		// each button, and on the block itself, to VerticalDialogChoiceListener. The package
		// button shows the promoted deal's label. Only the cancel button carries a label; empty
		// strings are passed for the other two.
		View.OnClickListener verticalDialogListener = new VerticalDialogChoiceListener();

        LinearLayout dialogView = (LinearLayout) inflate(getLayoutInflater(), R.layout.dialog_layout, null);
        View verticalDialog = inflate(getLayoutInflater(), R.layout.vertical_purchase_dialog, null);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.CustomDialog_messageText);
		TextView purchaseTextView = (TextView) verticalDialog.findViewById(R.id.VerticalPurchaseDialog_Button__Package);
		purchaseTextView.setText(packageDealText);

		messageTextView.setText(message);
		messageTextView.setVisibility(View.VISIBLE);

		verticalDialog.setOnClickListener(verticalDialogListener);

        LinearLayout contentContainer = (LinearLayout) dialogView.findViewById(R.id.CustomDialog__ContentContainer);
        contentContainer.addView(verticalDialog);

        View couponButton = dialogView.findViewById(R.id.VerticalPurchaseDialog_Button__Coupon);
		couponButton.setOnClickListener(verticalDialogListener);
		View previewButton = dialogView.findViewById(R.id.VerticalPurchaseDialog_Button__Preview);
		previewButton.setOnClickListener(verticalDialogListener);
        View premiumButton = dialogView.findViewById(R.id.VerticalPurchaseDialog_Button__Premium);
        premiumButton.setOnClickListener(verticalDialogListener);
        View packageButton = dialogView.findViewById(R.id.VerticalPurchaseDialog_Button__Package);
		packageButton.setOnClickListener(verticalDialogListener);
		mDialog = ViewHelper.promptUser(getActivity(), titleText, dialogView,
				"", getString(R.string.CANCEL), "", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int whichButton) {
						dia.dismiss();
					}
				});
	}

	protected void fetchUsesLeft() {
		fetchUsesLeft(false);
	}

	/**
	 * Without force, a uses-left response cached in the app state is reused and no request is
	 * sent; force is passed after a package deal is linked, so the counts are fetched again.
	 */
	protected void fetchUsesLeft(boolean force) {
		if (!force && getAppState().getUsesLeftResponse() != null) {
			updateUsesLeftInfo(getAppState().getUsesLeftResponse());
		} else {
			UsesLeftRequest usesLeftRqst = new UsesLeftRequest(getActivity(), getLanguage(), null);
			getAsync(usesLeftRqst, mUsesLeftResponseListener);
		}
	}

	/**
	 * Empty here; it is called with the new texts when they change and with null when the fetch
	 * fails, for subclasses to display.
	 */
	public void addUsesLeftNotifications(ArrayList<String> mUsesLeftTexts) {
	}

	/**
	 * Dismisses the purchase dialog, ignoring any failure, then dispatches on the clicked view's
	 * id; a click on a view with any other id, such as the button block itself, only closes the
	 * dialog.
	 */
	private class VerticalDialogChoiceListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			int id = v.getId();
			switch (id) {
			case R.id.VerticalPurchaseDialog_Button__Premium:
				startMarketBilling();
				break;
			case R.id.VerticalPurchaseDialog_Button__Package:
				showPackageDealDescription();
				break;
			case R.id.VerticalPurchaseDialog_Button__Coupon:
				enterCouponCodeDialog();
				break;
			case R.id.VerticalPurchaseDialog_Button__Preview:
				downloadPreviewGuide(((Guide) mItemToPurchase));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For the common dialog, positive starts store billing and neutral opens the coupon dialog.
	 * Negative downloads a preview when the free choice was offered; otherwise it opens the
	 * package deal description.
	 */
	private class DownloadChoiceListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (!mShowFreeChoice) {
                    showPackageDealDescription();
                } else {
                    downloadPreviewGuide(((Guide) mItemToPurchase));
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                startMarketBilling();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                enterCouponCodeDialog();
                break;
            default:
                break;
            }
        }
    }

	/**
	 * On yes, optionally redeems a coupon without a code, then downloads a basic guide for free or
	 * runs downloadOrUpgrade for any other type; any exception is only logged. Any other button
	 * does nothing.
	 */
	private class ConfirmDownloadListener implements android.content.DialogInterface.OnClickListener {

		private boolean mRedeemCoupon = false;

		public ConfirmDownloadListener(boolean redeemCoupon) {
			mRedeemCoupon = redeemCoupon;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					if (mRedeemCoupon) {
						redeemCoupon(null);
					}

					if (((Guide) mItemToPurchase).getProductTypeId() == BASIC_GUIDE_PRODUCT_TYPE_ID) {
						downloadBasicGuide(((Guide) mItemToPurchase));
					} else {
						downloadOrUpgrade(mItemToPurchase.getInAppProductId());
					}
				} catch (Exception e) {
					Log.e("garsavex", "guide purchase failed", e);
				}
				break;
			default:
				break;
			}
		}
	}

	// handles the response of the coupon check
	private class CouponRequestListener implements ConnectionListener<CouponResponse> {
		@Override
		public void onStart(Request<CouponResponse> request) {
		}

		@Override
		public void onCancel(Request<CouponResponse> request) {
			dismissWaitingDialog();
		}

		@Override
		public void onError(Request<CouponResponse> request, Exception exception) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissWaitingDialog();
				}
			});
		}

		/**
		 * A missing or non-OK response means there is no usable coupon, so the purchase dialog
		 * follows; an OK response shows a download confirmation that redeems the coupon.
		 */
		@Override
		public void onFinish(Request<CouponResponse> request, CouponResponse response) {
			dismissWaitingDialog();

			if (response == null || !response.isStatusOK()) {
				purchaseDialog();
			} else {
				confirmDownloadDialog(response.getMessage(), true);
			}
		}
	}

	/**
	 * For a typed code, an OK response marks the flow as a coupon redemption, redeems the code and
	 * starts the download at once; any other response shows an invalid-code message. Errors and
	 * cancels use the parent's handling, which dismisses the waiting dialog.
	 */
	private class CodeCouponRequestListener extends CouponRequestListener {
		private String mCode = null;

		public CodeCouponRequestListener(String code) {
			super();
			mCode = code;
		}

		@Override
		public void onFinish(Request<CouponResponse> request, CouponResponse response) {
			dismissWaitingDialog();

			if (response != null && response.isStatusOK()) {
				try {
					mIsCouponRedeem = true;
					redeemCoupon(mCode);
					downloadOrUpgrade(mItemToPurchase.getInAppProductId());
				} catch (Exception e) {
					Log.e("garsavex", "cannot start download", e);
				}
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showInfo(getString(R.string.billing_coupon_invalid));
					}
				});
			}
		}
	}

	/**
	 * Returns the promoted package deal, if there is one
	 * 
	 * @return the package deal or null if not available
	 */
	public PackageDeal deserializePromotedPackageDeal() {
		// Builds the path by appending the file name to the files directory's absolute path, loads
		// it through FileHelper and casts the result to PackageDeal.
		return (PackageDeal) FileHelper.loadObject(new File(getActivity().getFilesDir().getAbsolutePath() + "promotedPackage.bin"));
	}

	/*
	 * Refreshes the fragment after a purchase.
	 */
	public abstract void refreshAfterPurchase(int resultCode);
}
