/*
 * Shows the places of one parent chapter as a swipeable gallery, one page per child chapter, with
 * a footer of action buttons, a banner ad and, for free or preview guides, a closing interstitial
 * page. onCreateView takes the parent chapter, start index and guide from the fragment arguments
 * or from a deep-link URI, then builds the gallery (buildView), the ads and the footer
 * (setupBottomButtons), in that order. Touches on buttons, facts, user reviews and chapters all
 * reach onTouch, which dispatches on the touched view's tag, and each page change reaches
 * onItemSelected, which refreshes the footer, the title bar and the ads. Actions that need a login
 * show a question dialog whose positive button carries a DIALOG_* number; onClick turns that into
 * a login or photo request code, and onActivityResult resumes the action when the result comes
 * back. repaint rebuilds the layout, footer and gallery in place and keeps the selected position.
 */
package com.garsavex.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.LoginActivity;
import com.garsavex.activities.LoginRequiredAPIListener;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.adapters.POIViewAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.DayPlannerHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.PoiList;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFakeAd;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.FollowFriendResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageUploadResponse;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.NotLikeLocationResponse;
import com.garsavex.view.OverscrollGallery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * The fragment is at once the gallery's selection listener, the banner's ad listener and the touch
 * listener of every wired button and page view, so all user input on this screen runs through its
 * own methods.
 */
public class POIDetailFragment extends AbstractGuideBillingFragment implements
																				AdapterView.OnItemSelectedListener, AdListener, View.OnTouchListener {

	/**
	 * Set only by the interstitial listener's onReceiveAd in loadPoiInterstitialAd; while it stays
	 * null, reaching the third- or second-to-last page requests the interstitial again.
	 */
	private Ad mInterstitialAd;

	/**
	 * Intent keys
	 */
	public final static String KEY_LIST_INDEX = "POIDetailsActivity_Index";
	/**
	 * Argument keys read in onCreateView; onNewIntent reads only the chapter and index keys from
	 * its bundle and keeps the current guide.
	 */
	public final static String KEY_PARENTCHAPTER = "POIDetailsActivity_ServerSideChapterList";
	public final static String KEY_GUIDE = "POIDetailsActivity_Guide";

	/**
	 * Buttons
	 */
	public final static String BTN_BEFORE = "POIDetailActivity__btn_before";
	/**
	 * Tag values set on footer and page buttons; onTouch compares a String tag against these
	 * constants to choose the action, and a String tag that matches none of them is ignored.
	 */
	public final static String BTN_NEXT = "POIDetailActivity__nextButton";
	public final static String BTN_I_LIKE = "POIDetailActivity__i_like_btn";
	public final static String BTN_PHONE = "POIDetailActivity__phone_btn";
	public final static String BTN_ADD_REVIEW = "POIDetailActivity__add_review_btn";
	public final static String BTN_POI_PICTURE_INFO = "POIDetailActivity_poiPictureInfoButton";
	public final static String BTN_POI_NEW_PICTURE = "POIDetailActivity_poiNewPictureButton";
	public final static String BTN_LOCATION_MEDIA = "POIDetailActivity_LocationMediaButton";
	public final static String BTN_SHOW_MAP = "POIDetailActivity__btn_show_map";
	public static final String BTN_ADD_TO_DAY_PLANNER = "POIDetailActivity__AddToDayPlannerButton";
	public static final String BTN_VIEW_INTERISTIAL_CLOSE = "POIDetailActivity_InterstitialCloseButton";
	public static final String VIEW_INTERISTIAL_AD = "POIDetailActivity_InterstitialAdView";
	public static final String BTN_FEEDBACK = "POIDetailActivity_Button__Feedback";
	public static final String BTN_VOTES = "POIDetailActivity__VotesButton";
	public static final String BTN_REVIEW = "POIDetailActivity__ReviewButton";
	public static final String BTN_SHARE = "POIDetailActivity_Button__Share";

	/**
	 * Dialogs
	 */
	public final static int DIALOG_LOGIN_REQUIRED_FOR_VOTE = 1;
	/**
	 * These numbers are stored as the tag of a question dialog's positive button, and onClick
	 * reads them back to open either the photo source picker or the login screen with the matching
	 * request code. addPhoto sets the literal 4, the value of DIALOG_PICK_OR_TAKE_PHOTO.
	 */
	public final static int DIALOG_LOGIN_REQUIRED_FOR_REVIEW = 2;
	public final static int DIALOG_LOGIN_REQUIRED_FOR_ADD_PHOTO = 3;
	public final static int DIALOG_PICK_OR_TAKE_PHOTO = 4;
	public final static int DIALOG_LOGIN_REQUIRED_FOR_FOLLOW_FRIEND = 5;

	/**
	 * Intent filtering
	 */
	private static final String PICK_IMAGE_INTENT_FILTER_TYPE = "image/*";
	
	/**
	 * Codes passed to doProviderSpecificSharing by the four buttons of the share dialog; the two
	 * provider names below go to FlurryHelper.logLocationShare for e-mail and SMS, while the
	 * social providers are logged under the SocialAuth provider's own name.
	 */
	public final static int SHARE_VIA_FACEBOOK = 1;
	public final static int SHARE_VIA_TWITTER = 2;
	public final static int SHARE_VIA_EMAIL = 3;
	public final static int SHARE_VIA_SMS = 4;
	public final static String SHARING_PROVIDER_EMAIL = "E-MAIL";
	public final static String SHARING_PROVIDER_SMS = "SMS";

	/**
	 * Chapter whose child chapters become the gallery pages; it stays null after a deep link that
	 * finds no chapter, and onCreateView then finishes without building the page.
	 */
	private ServerSideChapter mParentChapter = null;
	private Guide mGuide;

	/**
	 * Gallery position of the page shown; onCreateView and onNewIntent set it from their source,
	 * onItemSelected updates it on every page change, and repaint copies it back from the gallery
	 * before rebuilding.
	 */
	private int mSelectedIndex = 1;
	/**
	 * Scroll position saved when the user taps a user review's author, restored by
	 * followFriendInfoMessageDismissListener and reset to 0 there.
	 */
	private int mSavedScrollOffsetY = 0;
	/**
	 * Handle of the cover image download started by buildView(true); onStop cancels it and clears
	 * the field, and repaint calls buildView(false), so a rebuild does not start a second
	 * download.
	 */
	private PhotoManagerInterface.ListDownload mListDownload = null;
	private POIViewAdapter mAdapter = null;
	private Gallery mGallery = null;
	/**
	 * Day-planner list for the guide, created by DayPlannerHelper.initPoiList; its id is the key
	 * used by isPoiInList and togglePoi.
	 */
	private PoiList mPoiList = null;
	private DayPlannerManager mDayPlannerManager = null;

	/**
	 * Share dialog built by sharePOI; doProviderSpecificSharing dismisses it first, so it must not
	 * be called before sharePOI has run.
	 */
	private AlertDialog mDialog = null;
	/**
	 * Banner view recreated by setupBannerAd on each place page; updateBottomButtons removes
	 * whatever view carries the "adview" tag and inserts the current banner at the top of the
	 * footer.
	 */
	private AdView mAdBannerView;
	private AdView mAdInterstitialView;

	/**
	 * Created anew by each sharePOI call; mSocialStatusMessage holds the text that
	 * ResponseListener.onComplete posts once the provider has authorized.
	 */
	private SocialAuthAdapter mSocialAdapter = null;
	private String mSocialStatusMessage = "";
	/**
	 * MediaStore entry inserted for the e-mail image attachment; onResume deletes it and clears
	 * the field, so the image lives until the user comes back from the mail client, and
	 * onDestroyView deletes it as well.
	 */
	private Uri imageAttachmentURI = null;
	

	/**
	 * Created lazily by getDataManagementController on first use.
	 */
	private DataManagementController dataManagementController = null;
	/**
	 * User review whose author the user chose to follow; kept so that onActivityResult can call
	 * followFriend again after a login.
	 */
	private Review mSelectedFollowFriendReview = null;

	// scrolls back to the position the user was at before following a friend
	private DialogInterface.OnDismissListener followFriendInfoMessageDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The scroll view is looked up again here, so this finds the view that repaint in
			// addFollowedUser rebuilt before the info dialog was dismissed.
			getCurrentScrollView().smoothScrollTo(0, mSavedScrollOffsetY);
			mSavedScrollOffsetY = 0;
		}
	};

	/**
	 * The steps below run in a fixed order: the content view must be set before buildView looks up
	 * the gallery, the gallery and adapter must exist before the footer reads the selected item,
	 * the banner must exist before setupBottomButtons adds it to the footer, and the day-planner
	 * list must be ready before updateDayPlannerButton queries it. The deep link is taken only
	 * when the enable_intent_poi_detail flag is set and the activity's intent URI has a scheme
	 * containing intent_poi_detail_schema; otherwise the arguments give the chapter, the index
	 * (default 0) and the guide.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		
		
		hideNavigationBar(false);
		final Intent intent = getActivity().getIntent();
		final Uri data = intent != null ? intent.getData() : null;
		if (getResources().getBoolean(R.bool.enable_intent_poi_detail) && data != null && data.getScheme().contains(getString(R.string.intent_poi_detail_schema))) {
			
			handlePOIDetailSchemeIntent(data);
			
		} else {
			final Bundle bundle = getArguments();
			mParentChapter = (ServerSideChapter) bundle.getSerializable(KEY_PARENTCHAPTER);
			mSelectedIndex = bundle.getInt(KEY_LIST_INDEX, 0);
			mGuide = (Guide) bundle.getSerializable(KEY_GUIDE);
		}
		if (mParentChapter == null) {
			// A deep link with no guide open, or to a place that the guide lacks, has no page.
			finish();
			return mContentView;
		}

		
		
		mDayPlannerManager = DataController.getInstance().getDayPlannerManager(getApplicationContext());
		mPoiList = DayPlannerHelper.initPoiList(mDayPlannerManager, mGuide);
		setMainContentView(R.layout.poi_layout); // needs to come before buildView
		new AppPrompter(getActivity()).handlePoiView(mParentChapter.getGuideId());

		buildView(true);

		setupBannerAd();
		setupBottomButtons();
		// The interstitial view is only created here; loadPoiInterstitialAd requests its ad later,
		// once the user nears the end of the gallery.
		setupPoiInterstitialAd();
		loadBannerAd();

		// The resource flag chooses between two title bar styles: the plain chapter navigation bar
		// plus the detail bar with votes and distance, or the custom bar showing category and
		// title.
		if(getResources().getBoolean(R.bool.use_plain_navigation_bar_for_chapters)) {
			
			//basic navigation
			decoratePlainChapterNavbar(mParentChapter);
			decorateDetailTitleBar();
			
		} else {
			
			//custom navigation
			hideHomeButton(false);
			decoratePlainTitleBar();
		}
		
		hideDayPlannerButton(false);
		// Records the page opened first; later pages are recorded by onItemSelected.
		FlurryHelper.logPOIOpen(this, mGuide, mAdapter.getItem(mSelectedIndex));

		return mContentView;
	}
	
	
	@Override
	protected void hideTitleBar(final boolean show) {
		// the title bar is never hidden by this fragment
		Log.d("garsavex", "POIFragment - displaying title bar supressed");
	}

	/**
	 * Interstitial mode holds for guides in the BASIC_FREE or PREVIEW purchase state; in that mode
	 * buildView appends a fake-ad page and loadPoiInterstitialAd preloads the ad for it.
	 */
	private boolean isShowingInterstitialAd() {

		return (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE || mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.PREVIEW);

	}

	public Ad getInterstitialAd() {

		return mInterstitialAd;

	}

	public View getInterstitialView() {

		return mAdInterstitialView;

	}

	/**
	 * Built on the first call with the content view, guide and language of that moment; later
	 * calls return the same controller.
	 */
	public DataManagementController getDataManagementController() {
		
		if(this.dataManagementController == null) {
			this.dataManagementController = new DataManagementController(this, mContentView, getDatabaseManager(), mGuide, mGuide.getName(), getLanguage(), true);
		}
		
		return this.dataManagementController;
	}

	/**
	 * Deletes any pending e-mail attachment from MediaStore, closes the adapter and drops the
	 * gallery and adapter references when the view goes away.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(imageAttachmentURI != null) {
			getActivity().getContentResolver().delete(imageAttachmentURI, null, null);
		}

		mGallery = null;
		if (mAdapter != null) {
			mAdapter.close();
		}
		mAdapter = null;

	}

	/**
	 * A null bundle leaves the page unchanged; otherwise chapter and index are replaced and
	 * repaint rebuilds the page for the current guide.
	 */
	@Override
	public void onNewIntent(final Bundle bundle) {

		super.onNewIntent(bundle);

		if (bundle != null) {

			mParentChapter = (ServerSideChapter) bundle.getSerializable(KEY_PARENTCHAPTER);
			mSelectedIndex = bundle.getInt(KEY_LIST_INDEX, 0);

			repaint();

		}
	}

	/**
	 * The image download is stopped before the base class stops, and the handle is cleared so it
	 * is not stopped twice.
	 */
	@Override
	public void onStop() {
		if (mListDownload != null) {
			getPhotoManager().stopListDownload(mListDownload);
			mListDownload = null;
		}

		super.onStop();
	}

	/**
	 * Returning from the mail client lands here, so the image inserted for the e-mail attachment
	 * is deleted and the field cleared. It also keeps the soft keyboard hidden, closes the waiting
	 * dialog shown by the address action before it opened the map, and redraws the adapter's
	 * pages.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(imageAttachmentURI != null) {
			getActivity().getContentResolver().delete(imageAttachmentURI, null, null);
			imageAttachmentURI = null;
		}
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dismissWaitingDialog();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Binds the gallery to a new adapter over the parent's child chapters. In interstitial mode
	 * the children are copied into a new list with one ServerSideChapterFakeAd added, so 5 places
	 * give 6 pages with the ad last, and the parent's own list is not changed. The cover-flow
	 * format is always looked up, but the download starts only when fetchImages is true. Any
	 * exception, such as an OrMapperException from getChildChapters, is logged and skips the rest
	 * of the binding.
	 */
	private void buildView(final boolean fetchImages) {

		Log.d("garsavex", "building view for poi detail fragment");

		mGallery = ((Gallery) findViewById(R.id.poi_gallery));
		mAdapter = prepareListAdapter(POIViewAdapter.class);
		try {

			List<? extends ServerSideChapter> childChapters = mParentChapter.getChildChapters();
			Log.d("garsavex", "DDEBUG number of child chapters in POIDetailFragment: " + childChapters.size());

			if (isShowingInterstitialAd()) {

				Log.d("garsavex", "Adding a fake SSC for an interstitial Ad into the end of POIDetailList");
				final ServerSideChapterFakeAd sscFakeAd = new ServerSideChapterFakeAd();
				final List<ServerSideChapter> newChildChapters = new ArrayList<ServerSideChapter>();
				newChildChapters.addAll(childChapters);
				newChildChapters.add(sscFakeAd);
				childChapters = newChildChapters;
			}

			final ImageFormat format = getPhotoManager().getCoverFlowFormat(getApplicationContext());
			if (fetchImages) {
				mListDownload = getPhotoManager().startListDownload(getApplicationContext(), childChapters, format);
			}

			mAdapter.setDataSource(childChapters);
			mAdapter.setPhotoManager(getPhotoManager());
			mAdapter.setOnTouchListener(this);

			final DisplayMetrics metrics = new DisplayMetrics();

			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mAdapter.setMetrics(metrics);

			// The selection is set without animation before the listeners are attached; the
			// fragment also becomes the touch listener of each page through the adapter, so
			// touches on page content reach onTouch.
			mGallery.setAdapter(mAdapter);
			mGallery.setSelection(mSelectedIndex, false);
			mGallery.setOnItemSelectedListener(this);
			mGallery.setOnTouchListener(this);
		} catch (Exception e) {
			Log.e("garsavex", "could not set list for adapter ", e);
		}

	}

	/**
	 * Shows whether the current place is one of the logged-in user's favourites. A button with a
	 * label gets the like or unlike text, and an icon-only button with an empty label gets the
	 * matching top drawable. Without a user, a labelled button is reset to the like text and an
	 * icon-only button is left as it is. On the fake-ad page the button is hidden.
	 */
	private void decorateLikeItButton() {

		Button iLikeButton = (Button) ((LinearLayout) getLowerExtraContainer()).findViewById(R.id.POIDetailActivity__i_like_btn);
		if(isServerSideChapterFakeAd()) {
			iLikeButton.setVisibility(View.GONE);
		} else {
			iLikeButton.setVisibility(View.VISIBLE);
			
			UserData ud = DataController.getInstance().getUserData();
	
			// set favorites status
			if (ud == null) {
				if(!iLikeButton.getText().toString().equals("")) {
					iLikeButton.setText(R.string.poi_detail_button_i_like);
				}
			} else {
				Location location = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();
				if (ud.isFavoritePlace(location.getLocationId())) {
					if(!iLikeButton.getText().toString().equals("")) {
						iLikeButton.setText(R.string.poi_detail_button_i_do_not_like);
					} else {
						iLikeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon_ilike_remove, 0, 0);
					}
				} else {
					if(!iLikeButton.getText().toString().equals("")) {
						iLikeButton.setText(R.string.poi_detail_button_i_like);
					} else {
						iLikeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon_ilike, 0, 0);
					}
				}
			}
		}
	}
	
	/**
	 * The button is shown only when enable_sharing_features is set and the page is not the ad; its
	 * BTN_SHARE tag makes onTouch call sharePOI.
	 */
	private void decorateShareButton() {
		
		Button shareButton = (Button) ( getLowerExtraContainer() ).findViewById(R.id.POIDetailActivity_Button__Share);
		// show share button if allowed by resource file
		if(getResources().getBoolean(R.bool.enable_sharing_features) && !isServerSideChapterFakeAd()) {
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnTouchListener(this);
			shareButton.setTag(BTN_SHARE);
		} else {
			shareButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Wires the phone button only when the layout shows it. The first TELEPHONE fact of the
	 * selected place in the current language becomes the button's tag, so onTouch treats the touch
	 * as a Fact and opens the dialer. Without such a fact the button gets the inactive icon and
	 * grid background and no listener. An OrMapperException while loading facts is printed and
	 * leaves the button as it was.
	 */
	private void setupTelephoneButton(final View footer) {
		try {

			Button phoneButton = (Button) footer.findViewById(R.id.POIDetailActivity__phone_btn);
			if (phoneButton.getVisibility() == View.VISIBLE) {
				ServerSideChapter selected = (ServerSideChapter) mGallery.getSelectedItem();
				boolean found = false;
				for (Fact fact : selected.getFacts(getLanguage())) {
					if (fact.getTypeId() == FactType.TELEPHONE) {
						phoneButton.setOnTouchListener(this);
						phoneButton.setTag(fact);
						found = true;
						break;
					}
				}

				if (!found) {
					phoneButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.poi_button_phone_inactive, 0, 0);
					phoneButton.setBackgroundColor(getResources().getColor(R.color.GridBackground));
				}
			}

		} catch (OrMapperException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A visible map button is wired with BTN_SHOW_MAP when the selected place has a location;
	 * otherwise it gets the inactive icon and grid background and no listener.
	 */
	private void setupMapButton(final View footer) {

		Button mapButton = (Button) footer.findViewById(R.id.POIDetailActivity__btn_show_map);
		if(mapButton.getVisibility() == View.VISIBLE) {
			Location location = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();
	
			if (location != null) {
				mapButton.setOnTouchListener(this);
				mapButton.setTag(BTN_SHOW_MAP);
			} else {
				mapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.poi_button_map_inactive, 0, 0);
				mapButton.setBackgroundColor(getResources().getColor(R.color.GridBackground));
			}
		}
	}
	
	/**
	 * Rebuilds the footer from scratch: it is cleared, set to stack vertically, given the banner
	 * and then the inflated poi_bottom_buttons layout. The layout's visibility decides which of
	 * the phone, map, like and day-planner buttons exist; only visible ones get a listener and a
	 * tag, so a hidden one is skipped by every later update. repaint and the like and unlike
	 * listeners call this to refresh the footer.
	 */
	private void setupBottomButtons() {
		LinearLayout footer = (LinearLayout) getLowerExtraContainer();
		footer.removeAllViews();
		footer.removeAllViewsInLayout();
		
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(mAdBannerView);

		getLayoutInflater().inflate(R.layout.poi_bottom_buttons, footer, true);

		Button btn = (Button) footer.findViewById(R.id.POIDetailActivity__btn_before);
		btn.setOnTouchListener(this);
		btn.setTag(BTN_BEFORE);

		btn = (Button) footer.findViewById(R.id.POIDetailActivity__nextButton);
		btn.setOnTouchListener(this);
		btn.setTag(BTN_NEXT);

		//setup telephone button, if there is a phone number
		setupTelephoneButton(footer);
		
		//setup map button
		setupMapButton(footer);
		
		Button btnIlike = (Button) footer.findViewById(R.id.POIDetailActivity__i_like_btn);
		if(btnIlike.getVisibility() == View.VISIBLE) {
			btnIlike.setOnTouchListener(this);
			btnIlike.setTag(BTN_I_LIKE);
			decorateLikeItButton();
		}
		
		final Button mAddToDayPlannerbtn = (Button) footer.findViewById(R.id.POIDetailActivity__AddToDayPlannerButton);
		if(mAddToDayPlannerbtn.getVisibility() == View.VISIBLE) {
			mAddToDayPlannerbtn.setOnTouchListener(this);
			mAddToDayPlannerbtn.setTag(BTN_ADD_TO_DAY_PLANNER);
		}
		
		// updateBottomButtons removes the banner added above by its "adview" tag and inserts it
		// again at index 0, so the banner appears once, above the buttons.
		updateBottomButtons();

		hideLowerExtraContainer(false);
	}


	/**
	 * Refreshes the footer for the current page; a NullPointerException from
	 * getLowerExtraContainer ends it at once. The old banner is swapped for mAdBannerView, which
	 * lets a banner recreated by setupBannerAd replace the previous one. Next is visible while a
	 * later page exists: with 6 pages, positions 0 to 4 show it and position 5 hides it, and
	 * Previous is hidden only at position 0. INVISIBLE keeps the button's space, so the other
	 * buttons do not move.
	 */
	private void updateBottomButtons() {
		 
		ViewGroup footer;
		try {
			footer = getLowerExtraContainer();
		} catch (NullPointerException e) {
			e.printStackTrace();
			
			return;
		}
		
		if (footer.findViewWithTag("adview") != null) {
			footer.removeView(footer.findViewWithTag("adview"));
		}

		footer.addView(mAdBannerView, 0);

		// hide previous and next buttons as necessary
		Button btn;
		btn = (Button) footer.findViewById(R.id.POIDetailActivity__nextButton);
		if (mGallery.getSelectedItemPosition() + 1 < mAdapter.getCount())
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.INVISIBLE);

		btn = (Button) footer.findViewById(R.id.POIDetailActivity__btn_before);
		if (mGallery.getSelectedItemPosition() > 0)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.INVISIBLE);

		
		 decorateShareButton();
		updateDayPlannerButton();
		decorateLikeItButton();
	}

	/**
	 * Acts only when the button carries the BTN_ADD_TO_DAY_PLANNER tag, which setupBottomButtons
	 * sets only if the layout shows the button. On the ad page the button is hidden and the method
	 * returns before the visibility check below. On a place page the label and icon offer removal
	 * or adding, depending on whether the place's location id is already in mPoiList, and the
	 * final check shows the button again after an ad page hid it.
	 */
	private void updateDayPlannerButton() {
		
		Button addToDayPlannerButton = (Button) getLowerExtraContainer().findViewById(R.id.POIDetailActivity__AddToDayPlannerButton);
		if(BTN_ADD_TO_DAY_PLANNER.equals(addToDayPlannerButton.getTag())){
		
			if (isServerSideChapterFakeAd()) {
				addToDayPlannerButton.setVisibility(View.GONE);
				return;
			}
			
			
			if (mDayPlannerManager.isPoiInList(mPoiList.getPoiListId(), mAdapter.getItem(mGallery.getSelectedItemPosition()).getLocationId())) {
				addToDayPlannerButton.setText(R.string.poi_detail_button_remove_from_day_planner);
				addToDayPlannerButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.day_planner_icon_remove), null, null);
			} else {
				addToDayPlannerButton.setText(R.string.poi_detail_button_add_to_day_planner);
				addToDayPlannerButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.day_planner_icon_add), null, null);
			}
		}
		
		if (BTN_ADD_TO_DAY_PLANNER.equals(addToDayPlannerButton.getTag())) {
			addToDayPlannerButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles touches on footer buttons, page content and the gallery. On the ad page an untagged
	 * view returns false at once, so the ad view and the gallery handle the touch themselves.
	 * Otherwise only ACTION_UP acts, chosen by the tag's type: a Fact opens a link, the map, the
	 * dialer or mail; a user review follows its author; a String picks a button action; a Chapter
	 * with type id 1 opens LocationChapterActivity. The result is true only for the interstitial
	 * close and share buttons, so every other touch still reaches the view and the gallery keeps
	 * receiving swipes.
	 */
	public boolean onTouch(final View v, final MotionEvent event) {

		boolean consume = false;

		Object tag = v.getTag();

		Log.e("garsavex", "Motion event tag: " + tag + " action: " + event.getAction());

		if (tag == null && mAdapter.getItem(mSelectedIndex) instanceof ServerSideChapterFakeAd) {

			// ad -> click on adview
			Log.e("garsavex", "DDEBUG: onTouch adView event: " + v.getId() + " tag: " + tag);

			consume = false;

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			Log.e("garsavex", "DDEBUG: clicked on view with id: " + v.getId() + " tag: " + tag);

			if (tag == null) {
				// An untagged view falls back to the base class click handling.
				super.onClick(v);

				consume = false;

			} else if (tag instanceof Fact) {
				final Fact fact = (Fact) tag;
				final FactType factType = fact.getTypeId();

				switch (factType) {

				case EXTERNAL_LINK:
					String link = fact.getValue();
					StringBuffer buffer = new StringBuffer(link.startsWith("http://") || link.startsWith("https://") ? "" : "http://");
					StringBuffer url = buffer.append(link);
					final Intent extUrlIntent = new Intent(Intent.ACTION_VIEW);
					extUrlIntent.setData(Uri.parse(url.toString()));
					ActivityHelper.runShowExternalLinkWarning(getActivity(), new Callable<Void>() {
						@Override
						public Void call() {
							startActivity(extUrlIntent);
							return null;
						}
					});

					break;

				case ADDRESS:

					// The waiting-dialog check drops a second tap while the map is starting;
					// onResume closes the dialog on return. The map intent is asked to open its
					// map tab and fit the current position.
					if (!isWaitinDialogActive()) {

						Location currentLocation = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();
						String address = fact.getValue();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								showWaitingDialog();

							}
						});

						Intent intent = ActivityHelper.createAddressViewIntent(getActivity(), mGuide, mParentChapter, currentLocation, address);
						intent.putExtra("selectedTab", R.id.SSCList__LowerButtonMap);
						intent.putExtra("fit_current_position", true);
						startActivity(intent);
					}

					break;

				case TELEPHONE:
					// ACTION_DIAL opens the dialer with the number filled in and places no call.
					url = new StringBuffer("tel:").append(fact.getValue());

					final Intent intent = new Intent(Intent.ACTION_DIAL);

					intent.setData(Uri.parse(url.toString()));

					startActivity(intent);

					break;

				case EMAIL:

					handleEmailFact(fact);

					break;

				default:
					// noop

				}

			} else if (tag instanceof Review) {
				// The scroll offset is saved so the dismiss listener can return to it after the
				// follow response has rebuilt the page, and the user review is kept for a retry
				// after a login.
				mSavedScrollOffsetY = getCurrentScrollView().getScrollY();
				Review review = (Review) tag;
				mSelectedFollowFriendReview = review;
				followFriend(review);

			} else if (tag instanceof String) {
				final String strTag = (String) tag;

				if (strTag.equals(BTN_BEFORE)) {

					showPrevPOI();

				} else if (strTag.equals(BTN_I_LIKE)) {

					likeAPlaceClicked();
					

				} else if (strTag.equals(BTN_ADD_REVIEW)) {

					addReviewClicked();

				} else if (strTag.equals(BTN_ADD_TO_DAY_PLANNER)) {
					addToDayPlannerClicked();

				} else if (strTag.equals(BTN_NEXT)) {

					showNextPOI();
					

				} else if (strTag.equals(BTN_POI_PICTURE_INFO)) {

					Location loc = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();

					ViewHelper.showMediaInfo(getActivity(), loc.getMediaSourceType(), loc.getMediaSourceAuthor());

				} else if (strTag.equals(BTN_VOTES)) {
					try {

						Location loc = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();
						// Any exception, for example while reading the place's texts for the
						// current language, is logged and no dialog is shown.
						showInfo(getString(R.string.poi_votes_description, loc.getVotes(), loc.getTexts(getLanguage())
								.getName()));

					} catch (Exception e) {
						Log.e("garsavex", "Could not display poi info", e);
					}

				} else if (strTag.equals(BTN_REVIEW)) {
					// Scrolls the page so the top edge of the user review container, taken from
					// its hit rectangle, comes to the top of the scroll view.
					LinearLayout reviewsLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutForReviews);
					Rect r = new Rect();
					reviewsLinearLayout.getHitRect(r);
					getCurrentScrollView().smoothScrollTo(0, r.top);

				} else if (strTag.equals(BTN_POI_NEW_PICTURE)) {
					addPhotoClicked();

				} else if (strTag.equals(BTN_SHOW_MAP)) {

					Location currentLocation = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();
					// The address argument is null, so the map works from the place's location;
					// the extra names this class as the caller.
					Intent intent = ActivityHelper.createAddressViewIntent(getActivity(), mGuide, mParentChapter, currentLocation, null);
					intent.putExtra("CallingActivity", getClass().getName());
					startActivity(intent);

				} else if (strTag.equals(BTN_LOCATION_MEDIA)) {

					locationMediaClicked();

				} else if(strTag.equals(BTN_VIEW_INTERISTIAL_CLOSE)) {
					
					// show prev poi from interstitial	
					showPrevPOI();
					consume = true;
					
				} else if(strTag.equals(BTN_SHARE)) {
					
					sharePOI();	
					consume = true;
				
				} else if(strTag.equals(BTN_FEEDBACK)) {
					
					openFeedbackEmail();	
					
				}

			} else if (tag instanceof Chapter) {

				Chapter chapter = (Chapter) tag;

				// Only chapters with type id 1 open LocationChapterActivity; the chapter goes
				// along with the B64_Deflate flag set.
				if (chapter.getTypeId() == 1) {
					final Intent intent = new Intent();
					intent.putExtra("LocationChapterActivity_Chapter", chapter);
					intent.putExtra("LocationChapterActivity_B64_Deflate", true);
					intent.setClass(getApplicationContext(), LocationChapterActivity.class);
					startActivity(intent);

				}

			}

		}

		return consume;

	}

	/**
	 * Does nothing for a null user review. Without a login it shows the login question tagged
	 * DIALOG_LOGIN_REQUIRED_FOR_FOLLOW_FRIEND, and onActivityResult later calls this again with
	 * mSelectedFollowFriendReview. With a login it shows the waiting dialog and calls
	 * followFriendAsync with the author's id. The response handler posts its UI work to the main
	 * thread: success shows an info naming author and guide, and a failed response with a status
	 * message is treated as added with a warning; both record the followed user and restore the
	 * scroll on dismiss.
	 */
	private void followFriend(final Review review) {
		if (review != null) {
			final int userId = review.getAuthorId();
			final String authorName = review.getAuthorName();

			UserData userData = DataController.getInstance().getUserData();
			if (userData == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// show login required alert

						showQuestion(getString(R.string.common_login_required), getString(R.string.common_login),
								getString(R.string.CANCEL)).getButton(AlertDialog.BUTTON_POSITIVE).setTag(
								DIALOG_LOGIN_REQUIRED_FOR_FOLLOW_FRIEND);

					}
				});

			} else {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showWaitingDialog();
					}
				});

				APIManager api = APIManager.getInstance();
				api.followFriendAsync(getActivity(), getLanguage(), userId, new AbstractActivityAPIListener<FollowFriendResponse>(this, 1) {
					private static final long serialVersionUID = 3506819172089209299L;

					@Override
					protected void doOnDone(int requestId, final FollowFriendResponse response) {

						POIDetailFragment.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (response.isSuccessful()) {
									Log.d("garsavex", "follow user - succcessful response; authorName: " + authorName + " guide name: "
											+ mGuide.getName());

									String info = String.format(POIDetailFragment.this.getString(R.string.poi_following_user_alert), authorName, mGuide.getName());
									Dialog dialog = POIDetailFragment.this.showInfo(info);
									dialog.setOnDismissListener(followFriendInfoMessageDismissListener);
									addFollowedUser(response.getFollowedUserId());
								} else {
									if (response.getStatusMessage() != null) {
										Log.d("garsavex", "follow user - added but warning");
										Dialog dialog = POIDetailFragment.this.showInfo(response.getStatusMessage());
										dialog.setOnDismissListener(followFriendInfoMessageDismissListener);
										addFollowedUser(response.getFollowedUserId());
									} else {
										POIDetailFragment.this.showInfo(response.getStatusMessage());
										Log.e("garsavex", "Following friend not successful");
									}
								}
							}
						});

						// The waiting dialog is dismissed right away, outside the posted runnable,
						// so it can close before the info dialog appears.
						POIDetailFragment.this.dismissWaitingDialog();
					}
				});
			}
		}
	}

	/**
	 * Records the followed user in the stored user data and rebuilds the page with repaint;
	 * without a logged-in user it only logs the inconsistency.
	 */
	private void addFollowedUser(int followedUserId) {
		UserData userData = DataController.getInstance().getUserData();
		if (userData == null) {
			Log.e("garsavex", "Inconsistency in following user response - nobody logged in");
		} else {
			userData.addFollowedUser(getActivity(), followedUserId);
			repaint();
		}
	}

	/**
	 * A value starting with http or https is treated as a web address and opened after the
	 * external-link warning; any other value is opened as a "mailto:" address without the warning.
	 */
	private void handleEmailFact(final Fact fact) {
		final String emailString = fact.getValue();
		if (emailString.startsWith("http://") || emailString.startsWith("https://")) {
			final Intent extUrlIntent = new Intent(Intent.ACTION_VIEW);
			extUrlIntent.setData(Uri.parse(emailString));
			ActivityHelper.runShowExternalLinkWarning(getActivity(), new Callable<Void>() {
				@Override
				public Void call() {
					startActivity(extUrlIntent);
					return null;
				}
			});

		} else {
			StringBuffer url = new StringBuffer("mailto:").append(emailString);
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(url.toString()));

			startActivity(intent);
		}
	}

	/**
	 * The positive button, the gallery choice, is tagged 4, so onClick picks an image from the
	 * gallery on positive and starts the camera on the other button.
	 */
	private void addPhoto() {
		showQuestion(getString(R.string.poi_detail_add_photo_how), getString(R.string.poi_detail_add_photo_gallery),
				getString(R.string.poi_detail_add_photo_takenew)).getButton(AlertDialog.BUTTON_POSITIVE).setTag(4);
	}

	/**
	 * Moves forward only while a later page exists: with 6 pages it animates from positions 0 to
	 * 4. The cast requires the layout's gallery to be an OverscrollGallery, and the new selection
	 * then arrives through onItemSelected.
	 */
	private void showNextPOI() {
		
		int currentPosition = mGallery.getSelectedItemPosition();
		
		if((mGallery.getCount() - 1) > currentPosition) {
			
			// needs the custom overscroll gallery to enable animation
			((OverscrollGallery) mGallery).animateToNext();
		}

	}

	/**
	 * Moves back only from position 1 or later, through the same OverscrollGallery animation.
	 */
	private void showPrevPOI() {
		
		int currentPosition = mGallery.getSelectedItemPosition();
		if (currentPosition > 0) {
			// needs the custom overscroll gallery to enable animation
			((OverscrollGallery) mGallery).animateToPrev();
		}

	}

	/**
	 * Creates a 320 by 480 ad view for the ad unit chosen by placement, ad type and the guide's
	 * purchase state; the ad itself is requested later in loadPoiInterstitialAd.
	 */
	private void setupPoiInterstitialAd() {

		Log.i("garsavex", "setupPoiInterstitialAD");

		AdSize adSize = new AdSize(320, 480);

		String publisherId = AdsHelper.getAdUnit(getActivity(), AdsHelper.Placement.POI_INTERSTITIAL, AdsHelper.AdType.POI_INTERSTITIAL, mGuide.getPurchaseState());
		mAdInterstitialView = new AdView(getActivity(), adSize, publisherId);
		mAdInterstitialView.setTag("adinterstitialview");
		Log.i("garsavex", "interstitial adunit:" + publisherId);
	}

	/**
	 * Creates a standard banner for the guide placement; the ad unit is looked up a second time
	 * for the log line with the same arguments.
	 */
	private void setupBannerAd() {

		Log.i("garsavex", "setupBannerAD");

		mAdBannerView = new AdView(getActivity(), AdSize.BANNER, AdsHelper.getAdUnit(getActivity(), AdsHelper.Placement.GUIDE, AdsHelper.AdType.BANNER, mGuide.getPurchaseState()));

		mAdBannerView.setTag("adview");
		Log.i("garsavex", "adunit:" + AdsHelper.getAdUnit(getActivity(), AdsHelper.Placement.GUIDE, AdsHelper.AdType.BANNER, mGuide.getPurchaseState()));
	}

	/**
	 * Preloads the interstitial while no ad has been received, when the selected position is the
	 * third- or second-to-last: with 6 pages, positions 3 and 4 trigger it. It also requires the
	 * last adapter item to be the fake ad. The listener keeps the received Ad in mInterstitialAd,
	 * and the other callbacks do nothing, so after a failure the next visit to those positions
	 * requests again. The request carries the location id of the page at mSelectedIndex.
	 */
	private void loadPoiInterstitialAd() {

		if (isShowingInterstitialAd()) {

			int currentPosition = mGallery.getSelectedItemPosition();

			// preload the interstitial shortly before the user reaches the end of the list
			if (mInterstitialAd == null
					&& (currentPosition == mAdapter.getCount() - 2 || currentPosition == mAdapter.getCount() - 3)) {

				ServerSideChapter lastItem = mAdapter.getItem(mAdapter.getCount() - 1);

				if (lastItem instanceof ServerSideChapterFakeAd) {

					mAdInterstitialView.setAdListener(new AdListener() {

						@Override
						public void onDismissScreen(Ad arg0) {

						}

						@Override
						public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

						}

						@Override
						public void onLeaveApplication(Ad arg0) {

						}

						@Override
						public void onPresentScreen(Ad arg0) {

						}

						@Override
						public void onReceiveAd(Ad interstitialAd) {

							Log.d("garsavex", "Poi Interstial loaded");

								mInterstitialAd = interstitialAd;
						}
					});

					mAdInterstitialView.loadAd(AdsHelper.getAdRequestWithAdditionalParams(getActivity(), mGuide, mParentChapter, AdsHelper.Section.GUIDE,
							mAdapter.getItem(mSelectedIndex).getLocation().getLocationId()));

				}

			}

		}

	}

	/**
	 * The fragment itself listens to the banner, so its onReceiveAd can move a newly loaded banner
	 * into the footer; the request carries the current page's location id.
	 */
	private void loadBannerAd() {

		mAdBannerView.setAdListener(this);
		mAdBannerView.loadAd(AdsHelper.getAdRequestWithAdditionalParams(getActivity(), mGuide, mParentChapter, AdsHelper.Section.DETAIL, mAdapter.getItem(mSelectedIndex).getLocation()
				.getLocationId()));

	}

	public void onClick(final DialogInterface dialog, final int which) {
		if (dialog instanceof AlertDialog) {
			final Object tag = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getTag();
			if (tag instanceof Integer) {
				switch ((Integer) tag) {
				case DIALOG_PICK_OR_TAKE_PHOTO:
					Intent pickerIntent = null;
					int requestCode;
					if (which == DialogInterface.BUTTON_POSITIVE) {

						pickerIntent = new Intent(Intent.ACTION_PICK);

						pickerIntent.setType(PICK_IMAGE_INTENT_FILTER_TYPE);
						// These request codes must match the cases in onActivityResult.
						requestCode = Garsavex.REQUEST_CODE_PICK_PHOTO; // image picked from the gallery

					} else {

						pickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						requestCode = Garsavex.REQUEST_CODE_TAKE_PHOTO; // new picture taken

					}

					final ServerSideChapter location = (ServerSideChapter) mGallery.getSelectedItem();

					File destFile = StorageHelper.preparePhotoPath(getApplicationContext(), location.getLocationId(), ImageFormat.TEMPORARY);
					StorageHelper.createParentDir(destFile);
					pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destFile));

					try {

						// When no activity can handle the intent, the exception is logged and a
						// generic error is shown.
						startActivityForResult(pickerIntent, requestCode);

					} catch (Exception e) {
						Log.e("garsavex", "No one wanted or intent:" + pickerIntent.getAction(), e);
						showError(getString(R.string.common_error));
					}
					break;
				case DIALOG_LOGIN_REQUIRED_FOR_VOTE:
				case DIALOG_LOGIN_REQUIRED_FOR_REVIEW:
				case DIALOG_LOGIN_REQUIRED_FOR_ADD_PHOTO:
				case DIALOG_LOGIN_REQUIRED_FOR_FOLLOW_FRIEND:
					if (which == DialogInterface.BUTTON_POSITIVE) {

						// request codes of the login screen, handled in onActivityResult
						requestCode = Garsavex.REQUEST_CODE_LOGIN_FOR_VOTE;
						// Maps each login dialog to its own request code; the value set before the
						// switch is the fallback.
						switch ((Integer) tag) {
							case DIALOG_LOGIN_REQUIRED_FOR_VOTE:
								requestCode = Garsavex.REQUEST_CODE_LOGIN_FOR_VOTE;
								break;
							case DIALOG_LOGIN_REQUIRED_FOR_REVIEW:
								requestCode = Garsavex.REQUEST_CODE_LOGIN_FOR_REVIEW;
								break;
							case DIALOG_LOGIN_REQUIRED_FOR_ADD_PHOTO:
								requestCode = Garsavex.REQUEST_CODE_LOGIN_FOR_ADD_PHOTO;
								break;
							case DIALOG_LOGIN_REQUIRED_FOR_FOLLOW_FRIEND:
								requestCode = Garsavex.REQUEST_CODE_LOGIN_FOR_FOLLOW_FRIEND;
								break;
							default:
								break;
						}

						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						loginIntent.putExtra("KEY_USAGE_TYPE", LoginFragment.UsageType.LoginForApiCall);

						startActivityForResult(loginIntent, requestCode);
					}
					break;
				default:
					break;
				}
			}
		}
		dialog.dismiss();
	}

	/**
	 * Acts only on RESULT_OK, and the base class handler runs afterwards for every result. Login
	 * results resume the interrupted action: review and like first check that user data exists,
	 * while follow and add-photo do not. Photo results upload a file for the selected place: a
	 * gallery pick resolves its content Uri to a file path, and a camera result uses the same
	 * temporary path that onClick passed as EXTRA_OUTPUT.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			
			case Garsavex.REQUEST_CODE_LOGIN_FOR_REVIEW: // logged in for review
				if (DataController.getInstance().hasUserData()) {
					addReviewClicked();
				}
				break;
			case Garsavex.REQUEST_CODE_LOGIN_FOR_VOTE: // logged in for "i like"
				if (DataController.getInstance().hasUserData()) {
					likeAPlaceClicked();
				}
				break;
			case Garsavex.REQUEST_CODE_LOGIN_FOR_FOLLOW_FRIEND: // logged in for following a friend
				followFriend(mSelectedFollowFriendReview);
				break;
			case Garsavex.REQUEST_CODE_LOGIN_FOR_ADD_PHOTO: // logged in for adding a photo
				addPhoto();
				break;
			case Garsavex.REQUEST_CODE_TAKE_PHOTO: // new picture taken
			case Garsavex.REQUEST_CODE_PICK_PHOTO: // image picked from the gallery
				File tmpFile = null;
				Location selectedLoc = ((ServerSideChapter) mGallery.getSelectedItem()).getLocation();

				if (requestCode == Garsavex.REQUEST_CODE_PICK_PHOTO) {
					if (data != null && data.getData() != null) {
						Uri imageUri = data.getData();
						tmpFile = new File(StorageHelper.getRealPathFromUri(getActivity(), imageUri));
					} else {
						// Without returned data a toast is shown and this break leaves the switch,
						// so no upload is attempted.
						Toast.makeText(getActivity(), "Sorry, unable to retrieve the image file.", Toast.LENGTH_LONG).show();
						break;
					}
				}
				else {

				tmpFile = StorageHelper.preparePhotoPath(getApplicationContext(), selectedLoc.getLocationId(), ImageFormat.TEMPORARY);
				}

				try {

					// The upload starts only when the file exists, followed by a repaint; the
					// temporary camera file is deleted in finally after the addPhoto call returns,
					// and a file picked from the gallery is never deleted.
					if (tmpFile.exists()) {
						APIManager apiManager = APIManager.getInstance();
						apiManager.addPhoto(getApplicationContext(), getLanguage(), tmpFile, selectedLoc.getLocationId(), new AddPhotoAPIListener(this, 1));
						repaint();
					}

				} catch (Exception e) {
					Toast.makeText(getActivity(), "Sorry, unable to retrieve the image file.", Toast.LENGTH_LONG).show();
					Log.e("garsavex", "Could not fetch image from local storage!");
					e.printStackTrace();
				} finally {

					// only the temporary camera file is removed
					if (requestCode == Garsavex.REQUEST_CODE_TAKE_PHOTO) {
						tmpFile.delete();
					}

				}

				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Nothing happens when the disable_image_upload flag is set; otherwise a logged-in user gets
	 * the photo source question and anyone else the login question.
	 */
	private void addPhotoClicked() {

		if (!getResources().getBoolean(R.bool.disable_image_upload)) {

			UserData ud = DataController.getInstance().getUserData();

			if (ud != null) {
				addPhoto();
			} else {
				showQuestion(getString(R.string.common_login_required), getString(R.string.common_login), getString(R.string.CANCEL))
						.getButton(AlertDialog.BUTTON_POSITIVE).setTag(DIALOG_LOGIN_REQUIRED_FOR_ADD_PHOTO);
			}
		}
	}

	/**
	 * The place comes from the parent chapter's own child list at mSelectedIndex, not from the
	 * adapter; an OrMapperException is printed and nothing opens.
	 */
	private void locationMediaClicked() {
		try {
			ServerSideChapter ssc = mParentChapter.getChildChapters().get(mSelectedIndex);
			ViewHelper.showLocationMediaGallery(getActivity(), ssc);
		} catch (OrMapperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles the favourite state: a place already in the user's favourites gets an unlike
	 * request, any other a like request. Both listeners call setupBottomButtons when done, so the
	 * like button is drawn again. Without a login the question tagged
	 * DIALOG_LOGIN_REQUIRED_FOR_VOTE is shown.
	 */
	private void likeAPlaceClicked() {
		UserData ud = DataController.getInstance().getUserData();

		if (ud != null) {

			final ServerSideChapter item = (ServerSideChapter) mGallery.getSelectedItem();
			Location mLocation = item.getLocation();
			final Language language = item.getLanguage();
			APIManager api = APIManager.getInstance();

			Log.d("garsavex", "DDEBUG: on done LikeLocation: " + mLocation.getLocationId());

			if (ud.isFavoritePlace(mLocation.getLocationId())) {

				api.notLikeAPlaceAsync(getApplicationContext(), mLocation, language, new NotLikeAPlaceAPIListener(this, 1));

			} else {

				api.likeAPlaceAsync(getApplicationContext(), mLocation, language, new LikeAPlaceAPIListener(this, 1));

			}

		} else {
			showQuestion(getString(R.string.common_login_required), getString(R.string.common_login), getString(R.string.CANCEL))
					.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTag(DIALOG_LOGIN_REQUIRED_FOR_VOTE);
		}
	}

	/**
	 * Builds the dialog by placing the review text layout inside dialog_layout's content container
	 * and keeps it in the base class field mDialogView. The keyboard is forced visible while the
	 * dialog is open and hidden on any button; only the positive button sends the typed text,
	 * empty text included.
	 */
	private void addReviewClicked() {
		UserData ud = DataController.getInstance().getUserData();
		if (ud != null) {
			LayoutInflater linf = getLayoutInflater();
			View dialogReviewLayout = inflate(linf, R.layout.dialog_review_text, null);
			mDialogView = (LinearLayout) inflate(linf, R.layout.dialog_layout, null);
			final EditText input = (EditText) dialogReviewLayout.findViewById(R.id.DialogReview__Text);
			LinearLayout contentView = (LinearLayout) mDialogView.findViewById(R.id.CustomDialog__ContentContainer);
			contentView.addView(dialogReviewLayout);
			AlertDialog dialog = promptUser(getString(R.string.dialog_review_title), mDialogView, getString(R.string.dialog_ok), getString(R.string.CANCEL), null,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideSoftTouchKeyboard(input);

							if (which == DialogInterface.BUTTON_POSITIVE) {
								String review = input.getText().toString();
								sendReview(review);
							}
						}
					});

			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		} else {
			showQuestion(getString(R.string.common_login_required), getString(R.string.common_login), getString(R.string.CANCEL))
					.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTag(DIALOG_LOGIN_REQUIRED_FOR_REVIEW);
		}
	}

	/**
	 * Toggles the current place's location id in mPoiList and then updates the button's label and
	 * icon.
	 */
	private void addToDayPlannerClicked() {

		mDayPlannerManager.togglePoi(mPoiList.getPoiListId(), mAdapter.getItem(mGallery.getSelectedItemPosition()).getLocationId());
		updateDayPlannerButton();

	}

	/**
	 * The user review goes out with the language of the selected item, not the fragment's
	 * language.
	 */
	private void sendReview(final String review) {

		APIManager api = APIManager.getInstance();
		ServerSideChapter item = (ServerSideChapter) mGallery.getSelectedItem();
		api.addAReviewAsync(getActivity(), item.getLocation(), item.getLanguage(), review, new AddAReviewAPIListener(this, 1));
	}

	/**
	 * Rebuilds the page in place: the gallery position is saved first (a failure is only logged),
	 * the content view is replaced, the footer is cleared and rebuilt, and the gallery is bound
	 * again without a new image download. setupBottomButtons runs before buildView, so the footer
	 * reads the selected item from the previous gallery, which still holds its adapter and
	 * selection.
	 */
	protected void repaint() {
		Log.e("garsavex", "DDEBUG: refreshing (repainting) poi detail fragment...");
		try {
			mSelectedIndex = mGallery.getSelectedItemPosition();
		} catch (Exception e) {
			Log.e("garsavex", "refreshing from datastore failed...", e);
		}

		setMainContentView(R.layout.poi_layout);

		getLowerExtraContainer().removeAllViews();
		getLowerExtraContainer().removeAllViewsInLayout();
		setupBottomButtons();

		buildView(false);
	}

	/**
	 * A single-line title bar with the category sub name above and the place title below.
	 */
	private void decoratePlainTitleBar() {
		ServerSideChapter currentLocation = (ServerSideChapter) mGallery.getSelectedItem();

		TitleBarDecoration decoration = getNavigationbarItem();
		decoration.setTwoLineHeight(false);
		decoration.setUpperText(currentLocation.getCategorySubName());
		decoration.setLowerText(currentLocation.getTitle());
		decorateTitleBar(decoration);
	}

	/**
	 * Fills the detail title bar for the page at mSelectedIndex with its vote count and its
	 * distance. The distance is divided by 1000 and cut to a whole number, so 2750 becomes "2 km"
	 * and 999 becomes "0 km".
	 */
	private void decorateDetailTitleBar() {

		ServerSideChapter selectedChapter = mAdapter.getItem(mSelectedIndex);
		Location loc = selectedChapter.getLocation();

		View titleBarView = getTitleBar();
		TextView tvLowerTitleBar = getLowerTitleBarTextView();

		LinearLayout linearLayoutTitleBar_Likes = (LinearLayout) titleBarView.findViewById(R.id.AbstractActivity__TitleBar_Likes);
		linearLayoutTitleBar_Likes.setVisibility(View.VISIBLE);

		TextView tvTitleBar_Likes = (TextView) titleBarView.findViewById(R.id.AbstractActivity__TitleBar_LikesText);
		tvTitleBar_Likes.setText("" + loc.getVotes());

		LinearLayout linearLayoutTitleBar_Distance = (LinearLayout) titleBarView.findViewById(R.id.AbstractActivity__TitleBar_Distance);
		linearLayoutTitleBar_Distance.setVisibility(View.VISIBLE);

		TextView tvTitleBar_Distance = (TextView) titleBarView.findViewById(R.id.AbstractActivity__TitleBar_DistanceText);
		float km = LocationManager.calculateDistance(loc) / 1000;
		tvTitleBar_Distance.setText((int) km + " km");

		// show chapter's title instead of the category name
		tvLowerTitleBar.setText(selectedChapter.getTitle());
		tvLowerTitleBar.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) tvLowerTitleBar.getLayoutParams();
		// 65dp converted to pixels
		final int leftMarginPx = 65 * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		frameParams.setMargins(leftMarginPx, 0, leftMarginPx, 0);
		tvLowerTitleBar.setLayoutParams(frameParams);
	}
	
	/**
	 * A two-line title bar with no upper text, showing the preview title formatted with the
	 * guide's name; used when the ad page shows the upgrade screen.
	 */
	private void decorateUpgradeScreenTitleBar() {
		
		TitleBarDecoration decoration = getNavigationbarItem();
		decoration.setTwoLineHeight(true);
		decoration.setUpperText(null);
		
		decoration.setLowerText(getResources().getString(R.string.data_mgmt_title_bar_preview, mGuide.getName()));
		
		decorateTitleBar(decoration);
	}

	/**
	 * Reads mSelectedIndex, so the answer reflects the last position passed to onItemSelected, or
	 * the start index before any selection.
	 */
	private boolean isServerSideChapterFakeAd() {

		ServerSideChapter selectedSSC = mAdapter.getItem(mSelectedIndex);

		return (selectedSSC instanceof ServerSideChapterFakeAd);

	}


	/**
	 * Runs on every page change, and the index is set first because the footer updates and
	 * isServerSideChapterFakeAd read it. On the ad page, an upgrade-screen ad keeps the title bar
	 * with the preview text, and other ad types hide it. On a place page it shows the title bar
	 * again, logs the page, may preload the interstitial, decorates the title bar as
	 * use_custom_navigation_bob selects, and creates and loads a new banner. The new banner
	 * reaches the footer when onReceiveAd calls updateBottomButtons.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		mSelectedIndex = position;
		final ServerSideChapter selectedItem = mAdapter.getItem(mSelectedIndex);
		
		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, selectedItem);
		
		updateBottomButtons();
		getLowerExtraContainer();
		
		if (isServerSideChapterFakeAd()) {
			
			Log.d("garsavex", "ad - item selected - interstitial");

			
			if(mAdapter.getPoiAdViewType() == POIViewAdapter.PoiAdViewType.UpgradeScreen) {
				
				getTitleBar().setVisibility(View.VISIBLE);
				decorateUpgradeScreenTitleBar();
				
			} else {
				getTitleBar().setVisibility(View.GONE);
			}

		} else {
			getTitleBar().setVisibility(View.VISIBLE);
			FlurryHelper.logPOIOpen(this, mGuide, selectedItem);

	        loadPoiInterstitialAd();
			
			if(getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
				decorateDetailTitleBar();
			} else {
				decoratePlainTitleBar();
			}
	        
			setupBannerAd();
			loadBannerAd();
		}
	}
	
	/**
	 * Sharing related:
	 */
	// share POI dialog and button click handler
	public void sharePOI() {
		
		
		// Builds the share dialog by placing share_dialog's four buttons in dialog_layout's
		// content container; a new SocialAuthAdapter with ResponseListener replaces any earlier
		// one. Only the cancel label is non-empty, and its listener just dismisses. Each provider
		// button calls doProviderSpecificSharing, which dismisses this dialog itself.
		LinearLayout sharingDialogView = (LinearLayout) inflate(getLayoutInflater(), R.layout.dialog_layout, null);
		View sharingButtonContainer = inflate(getLayoutInflater(), R.layout.share_dialog, null);

		LinearLayout contentView = (LinearLayout) sharingDialogView.findViewById(R.id.CustomDialog__ContentContainer);
		contentView.addView(sharingButtonContainer);
		
		mSocialAdapter = new SocialAuthAdapter(new ResponseListener());
		
		DialogInterface.OnClickListener saveAction = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		mDialog = ViewHelper.promptUser(getActivity(), getString(R.string.sharing_title), sharingDialogView,
				"", getString(R.string.CANCEL), "", saveAction);


		mDialog.findViewById(R.id.SharePOI_Button__Facebook).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				doProviderSpecificSharing(SHARE_VIA_FACEBOOK);
			}
		});
		
		mDialog.findViewById(R.id.SharePOI_Button__Twitter).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				doProviderSpecificSharing(SHARE_VIA_TWITTER);
			}
		});
		
		mDialog.findViewById(R.id.SharePOI_Button__Email).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				doProviderSpecificSharing(SHARE_VIA_EMAIL);
			}
		});
		
		mDialog.findViewById(R.id.SharePOI_Button__SMS).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				doProviderSpecificSharing(SHARE_VIA_SMS);
			}
		});

		mDialog.show();
	}
	
	/**
	 * Collects the data of the page at mSelectedIndex: an image link on the configured host with
	 * the F600 size part, and the ADDRESS, TELEPHONE and EXTERNAL_LINK facts in the current
	 * language, where a later fact of the same type overwrites an earlier one. If the facts cannot
	 * be loaded, these stay empty. Each provider then builds its own text; a code outside the four
	 * cases only dismisses the dialog.
	 */
	public void doProviderSpecificSharing(int shareProviderCode) {

		mDialog.dismiss();
		ServerSideChapter currentPOI = (ServerSideChapter) mAdapter.getItem(mSelectedIndex);
		
		String POIAddress = "";
		String POITelephone = "";
		String POIImageLink = getString(R.string.network_garsavex_host) + getString(R.string.network_api_location_img) + "/" + currentPOI.getLocationId() + ImageFormat.F600.getUrlPart();
		String POIWeb = "";
		
		String POITitle = currentPOI.getTitle();
		String subject = POITitle;
		String socialSharingText = "";
		String playStoreLink = getString(R.string.app_store_web_link) + getString(R.string.java_package);
		
		try {
			for (Fact fact : currentPOI.getFacts(getLanguage())) {
				
				if (fact.getTypeId() == FactType.ADDRESS)
					POIAddress = fact.getValue();
				else if (fact.getTypeId() == FactType.TELEPHONE)
					POITelephone = fact.getValue();
				else if (fact.getTypeId() == FactType.EXTERNAL_LINK)
					POIWeb = fact.getValue();
			}
		} catch (OrMapperException ome) {
			Log.e("garsavex", "Could not fetch POI facts ", ome);
		}

		switch (shareProviderCode) {

		// The text holds the title, the website (with checkPOIWebsiteSource's fallback), address,
		// phone, footer and store link. It is kept in mSocialStatusMessage, because authorize only
		// starts the login and ResponseListener.onComplete posts the text afterwards.
		case SHARE_VIA_FACEBOOK: // posting via facebook

			socialSharingText += getString(R.string.sharing_text_to_share_via_facebook) + POITitle + "\n";
			POIWeb = checkPOIWebsiteSource(POIWeb);
			if (!StringUtils.isEmptyString(POIWeb))
				socialSharingText += POIWeb + "\n";
			if (!StringUtils.isEmptyString(POIAddress))
				socialSharingText += POIAddress + "\n";
			if (!StringUtils.isEmptyString(POITelephone))
				socialSharingText += POITelephone + "\n";

			socialSharingText += getString(R.string.sharing_via_footer) + " " + getString(R.string.sharing_app_footer) + "\n" + playStoreLink;
			mSocialStatusMessage = socialSharingText;

			mSocialAdapter.authorize(getActivity(), SocialAuthAdapter.Provider.FACEBOOK);
			break;

		// The text holds only the header, title, footer and store link. Without the app installed,
		// the text is posted through SocialAuth with a callback address. With the app, a
		// text/plain ACTION_SEND intent is sent straight to the handler whose activity is named
		// PostActivity, in a new task; when no handler has that name, nothing opens.
		case SHARE_VIA_TWITTER:

			//check if Twitter app installed
			boolean twitterInstalled = appInstalledOrNot("com.twitter.android");

			socialSharingText += getString(R.string.sharing_header) + POITitle + "\n";

			socialSharingText += getString(R.string.sharing_via_footer) + " " + getString(R.string.sharing_app_footer) + "\n" + playStoreLink;


			if (!twitterInstalled) {
				mSocialStatusMessage = socialSharingText;
				mSocialAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, getString(R.string.network_api_twitter_callback));
				mSocialAdapter.authorize(getActivity(), SocialAuthAdapter.Provider.TWITTER);
			} else  {

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, socialSharingText);

				PackageManager pmgr = getActivity().getPackageManager();
				List<ResolveInfo> activityList = pmgr.queryIntentActivities(
						shareIntent, 0);
				for (final ResolveInfo app : activityList) {
					if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
						final ActivityInfo activity = app.activityInfo;
						final ComponentName name = new ComponentName(
								activity.applicationInfo.packageName,
								activity.name);
						shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						shareIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						shareIntent.setComponent(name);
						getActivity().startActivity(shareIntent);
					}
				}
			}

			break;

		case SHARE_VIA_EMAIL:

			// The e-mail body is HTML: the title is linked to the website when one is found, the
			// address and phone are in italics, and the footer links to the store page.
			socialSharingText += getString(R.string.sharing_header);

			//check for correct formatting of web link
			POIWeb = checkPOIWebsiteSource(POIWeb);

			if (!StringUtils.isEmptyString(POIWeb)) {
				socialSharingText += "<br><a href=\"" + POIWeb + "\">" + POITitle + "</a><br>";
			} else {
				socialSharingText += "<br>" + POITitle + "<br>";
			}

			if (!StringUtils.isEmptyString(POIAddress))
				socialSharingText += "<i>" + POIAddress + "</i><br>";

			if (!StringUtils.isEmptyString(POITelephone))
				socialSharingText += "<i>" + getString(R.string.common_telephone) + "&nbsp "
				+ POITelephone + "</i><br>";

			socialSharingText += "<br>" + getString(R.string.sharing_via_footer) + "&nbsp" + "<a href='" + playStoreLink + "'>" + getString(R.string.sharing_app_footer) + "</a>";

			Log.d("garsavex", "HTML: " + socialSharingText);

			final String emailImageLink = POIImageLink;
			final String emailTitle = POITitle;
			final String emailText = socialSharingText;
			// The image download blocks, so it runs on a new thread, and the mail is sent from the
			// UI thread only while the fragment still has its activity. The Uri is kept in
			// imageAttachmentURI so onResume and onDestroyView can delete the MediaStore entry.
			// The share is logged at once, before the mail client opens.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Uri attachment = getImageAttachmentURI(emailImageLink);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							imageAttachmentURI = attachment;
							ActivityHelper.sendEmail(getActivity(), null, emailTitle,
									emailText, imageAttachmentURI);
						}
					});
				}
			}).start();

			FlurryHelper.logLocationShare(this, mGuide, SHARING_PROVIDER_EMAIL, currentPOI);

			break;

		case SHARE_VIA_SMS:

			// Plain-text SMS in the order address, phone, website, handed to the messaging app
			// through the mms-sms type with the body in the "sms_body" extra.
			socialSharingText += getString(R.string.sharing_header) + POITitle + "\n";
			POIWeb = checkPOIWebsiteSource(POIWeb);

			if (!StringUtils.isEmptyString(POIAddress))
				socialSharingText += POIAddress + "\n";

			if (!StringUtils.isEmptyString(POITelephone))
				socialSharingText += POITelephone + "\n";

			if (!StringUtils.isEmptyString(POIWeb))
				socialSharingText += POIWeb + "\n";

			socialSharingText += getString(R.string.sharing_via_footer) + " " + getString(R.string.sharing_app_footer) + "\n" + playStoreLink;

			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("sms_body", socialSharingText);
			startActivity(smsIntent);

			FlurryHelper.logLocationShare(this, mGuide, SHARING_PROVIDER_SMS, currentPOI);

			break;

		}

	}
	
	/**
	 * Called by SocialAuth once the chosen provider has authorized: it posts the prepared status
	 * message and logs the share under the provider's name for the page at mSelectedIndex. Errors
	 * and cancellations are only logged.
	 */
	private final class ResponseListener implements DialogListener {
		@Override
		public void onComplete(final Bundle values) {

			mSocialAdapter.updateStatus(mSocialStatusMessage, new MessageListener());
			FlurryHelper.logLocationShare(POIDetailFragment.this, mGuide, mSocialAdapter.getCurrentProvider().toString(), (ServerSideChapter) mAdapter.getItem(mSelectedIndex));
			
		}

		@Override
		public void onError(final SocialAuthError error) {

			Log.d("garsavex", "SocialAuthError: " + error);

		}

		@Override
		public void onCancel() {

			Log.d("Custom-UI", "Cancelled");


		}

		@Override
		public void onBack() {

		}

	}

	/**
	 * Status 200, 201 or 204 from the post counts as success and shows the success toast; any
	 * other code shows the failure toast.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> {
		@Override
		public void onExecute(final Integer t) {
			final Integer status = t;
			if (status == 200 || status == 201 || status == 204) {
				Toast.makeText(getActivity(), getString(R.string.sharing_successful), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), "Message not posted", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(final SocialAuthError socialAuthError) {

		}
	}

	/**
	 * Opens a feedback mail to the configured address. The subject holds the title, location id
	 * and language, and the HTML body lists each collated fact with a non-empty value as a bold
	 * type label followed by its value. If the facts cannot be loaded, the body holds only the
	 * title.
	 */
	private void openFeedbackEmail () {

		ServerSideChapter currentPOI = this.mAdapter.getItem(mSelectedIndex);

		List<Fact> locationFacts = new ArrayList<Fact>();

		try {
			locationFacts = currentPOI.getFacts(getLanguage());
		} catch (OrMapperException e) {
			e.printStackTrace();
		}

		POIViewAdapter mAdapter = this.mAdapter;
		List<Fact> collatedLocationFacts = POIViewAdapter.collateFacts(locationFacts);


		String subject = getString(R.string.poi_detail_feedback_subject) + " "  + currentPOI.getTitle() + " (" + currentPOI.getLocationId() + " " + getLanguage() + ")";
		String body = getString(R.string.poi_detail_feedback_message_start) + "<br><br>" + "<i>" + currentPOI.getTitle() + "</i><br>";

		for (Fact factEntry : collatedLocationFacts) {

			if (!StringUtils.isEmptyString(factEntry.getValue())) {

				body += "<b>" + factEntry.getType() + ":</b> " + factEntry.getValue() + "<br>";

			}

		}

		String[] developerEmailAddress = {getString(R.string.feedback_email_address)};

		ActivityHelper.sendEmail(getActivity(), developerEmailAddress, subject, body, null);

	}

	public void onNothingSelected(final AdapterView<?> arg0) {

	}

	@Override
	public void onDismissScreen(final Ad arg0) {
		Log.i("garsavex", "onDismissScreen" + arg0);
	}

	@Override
	public void onFailedToReceiveAd(final Ad arg0, final AdRequest.ErrorCode arg1) {
		Log.i("garsavex", "onFailedToReceiveAd" + arg0);
	}

	@Override
	public void onLeaveApplication(final Ad arg0) {
		Log.i("garsavex", "onLeaveApplication" + arg0);
	}

	@Override
	public void onPresentScreen(final Ad arg0) {
		Log.i("garsavex", "onPresentScreen" + arg0);
	}

	/**
	 * Called for the banner, since loadBannerAd makes the fragment its listener. On a place page
	 * the footer is refreshed so the banner just loaded takes the place of the previous one at
	 * index 0; on the ad page the footer is left as it is.
	 */
	@Override
	public void onReceiveAd(final Ad ad) {
		Log.i("garsavex", "onReceiveAd" + ad);
		ServerSideChapter currentSsc = mAdapter.getItem(mSelectedIndex);

		if (!(currentSsc instanceof ServerSideChapterFakeAd)) {
			Log.d("garsavex", "ad: setting up ad-banner on poi");
			updateBottomButtons();
						
		}


	}

	/**
	 * Passes the purchase refresh to the controller, creating it on first use.
	 */
	public void refreshAfterPurchase(final int guideId) {

		getDataManagementController().refreshAfterPurchase(guideId);
	}
	
	
	/**
	 * Returning false leaves the back key to the host.
	 */
	@Override
	public boolean onBackPressed() {
		Log.e("garsavex", "DDEBUG back pressed");

		// back key is not handled here
		return false;
	}

	
	private String checkPOIWebsiteSource (String POIWeb) {
		// if there is no website listed, link to the guide page of the location
		String solvedPOIWeb = "";
		
 		// The poi_website_alt_source resource acts only as a switch. Its text is not used, and the
 		// fallback link is always the guide page on the garsavex host.
 		if (StringUtils.isEmptyString(POIWeb)) {			
			if (!StringUtils.isEmptyString(getString(R.string.poi_website_alt_source)))
				solvedPOIWeb = getString(R.string.network_garsavex_host) + "/" + 
										getLanguage().getKey() + "/guide/show/" +  
										mAdapter.getItem(mSelectedIndex).getLocationId();
		} else {

			solvedPOIWeb = POIWeb;

		}
		// add protocol prefix if missing
		if (solvedPOIWeb.indexOf("://") == -1)
			solvedPOIWeb = "http://" + solvedPOIWeb;
			
		return solvedPOIWeb;
	}
	
		
	/**
	 * This downloads the image and inserts it into MediaStore, so a mail client can attach it
	 * through a content Uri. It returns null when the argument is null or insertImage returns
	 * null, or when the fragment has left its activity. The download runs on the calling thread.
	 */
	private Uri getImageAttachmentURI (String POIImage) {
		Uri guideImageSource = null;
		Bitmap guideImage = null;
		
		if (POIImage != null) {
			// Add protocol-prefix if none present
			if (POIImage.indexOf("://") == -1)
				POIImage = "http://" + POIImage;
	
			URL imgURL;
			try {
				imgURL = new URL(POIImage);
				// The stream is closed in the inner finally even when decoding throws; an
				// IOException from building the URL, opening it or reading leaves the bitmap null.
				InputStream is = imgURL.openStream();
				try {
					guideImage = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Log.d("garsavex", "Error fetching email image attachment: " + e);
				e.printStackTrace();
			}
	
			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			String imageStorage = MediaStore.Images.Media.insertImage(activity.getContentResolver(), guideImage, "", null);
			if (imageStorage != null)
				guideImageSource = Uri.parse(imageStorage);
		}
		
		return guideImageSource;
	}


	/**
	 * Looks the package up by name; a NameNotFoundException means it is not installed and gives
	 * false.
	 */
	private boolean appInstalledOrNot (String uri) {
		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public View getContentView () {
		return mContentView;
	}
	
	
	/**
	 * Looked up on every call, so it always finds the scroll view of the layout that repaint set
	 * last.
	 */
	private ScrollView getCurrentScrollView() {
		return (ScrollView) findViewById(R.id.POIDetailActivity__ScrollView);
	}
	
	
	/**
	 * Declared static, so it holds the fragment only through the IActivity handed to the base
	 * class; it clears mExpectsMessage and keeps the rest of the base login handling.
	 */
	private final static class AddPhotoAPIListener extends LoginRequiredAPIListener<ImageUploadResponse> {

		private static final long serialVersionUID = 5719039998345884242L;

		private AddPhotoAPIListener(IActivity activity, int requestId) {
			super(activity, requestId);
			mExpectsMessage = false;
		}

	}

	/**
	 * On completion it shows the "removed" info without checking the response; dismissing that
	 * info also dismisses the base class dialog mDialogId. setupBottomButtons then rebuilds the
	 * footer so the like button reads the favourite state again, which requires mActivity to be a
	 * POIDetailFragment.
	 */
	private final static class NotLikeAPlaceAPIListener extends LoginRequiredAPIListener<NotLikeLocationResponse> {

		private static final long serialVersionUID = 5719039998345884242L;

		private NotLikeAPlaceAPIListener(IActivity activity, int requestId) {
			super(activity, requestId);
		}

		@Override
		public void onDone(int requestId, final NotLikeLocationResponse response) {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = mActivity.showInfo(mActivity.getString(R.string.favorites_poi_removed));
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
							mActivity.dismissDialog(mDialogId);
						}
					});

					((POIDetailFragment) mActivity).setupBottomButtons();
				}
			});
		}
	}

	/**
	 * Works like NotLikeAPlaceAPIListener but shows the "added" info; the footer rebuild again
	 * expects mActivity to be a POIDetailFragment.
	 */
	private final static class LikeAPlaceAPIListener extends LoginRequiredAPIListener<LikeLocationResponse> {
		private static final long serialVersionUID = 5719039998345884242L;

		private LikeAPlaceAPIListener(IActivity activity, int requestId) {
			super(activity, requestId);
		}

		@Override
		public void onDone(int requestId, final LikeLocationResponse response) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Dialog dialog = mActivity.showInfo(mActivity.getString(R.string.favorites_poi_added));
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
							mActivity.dismissDialog(mDialogId);
						}
					});

					((POIDetailFragment) mActivity).setupBottomButtons();
				}
			});
		}
	}

	/**
	 * After the base handling, it clears the cached user reviews of the selected place's location
	 * when they are a ResultSet, so the next read loads the new one. Focus then moves to the dummy
	 * focus view, and repaint rebuilds the page.
	 */
	private final static class AddAReviewAPIListener extends LoginRequiredAPIListener<AddReviewResponse> {

		private static final long serialVersionUID = -3201826172230671556L;

		private AddAReviewAPIListener(IActivity activity, int requestId) {
			super(activity, requestId);

		}

		@Override
		protected void doOnDone(int requestId, final AddReviewResponse response) {
			super.doOnDone(requestId, response);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ServerSideChapter item = (ServerSideChapter) ((POIDetailFragment) mActivity).mGallery.getSelectedItem();
					List<Review> reviews = item.getLocation().getReviews();
					// drop cached reviews so the new one is loaded
					if (reviews instanceof ResultSet) {
						((ResultSet) reviews).clearCache();
					}
					mActivity.getActivity().findViewById(R.id.AbstractActivity__DummyFocus).requestFocus();
					((POIDetailFragment) mActivity).repaint();
				}
			});
		}

	}

	private void handlePOIDetailSchemeIntent(Uri data) {
		final String locationIdText = data.getEncodedSchemeSpecificPart().replace("//", "");
		int poiLocaitonId = Integer.valueOf(locationIdText);
		try {

			DataController controller = DataController.getInstance(getLanguage());
			mGuide = controller != null ? controller.getCurrentGuide() : null;
			if (mGuide != null) {
				DatabaseManager dbm = DatabaseManager.connectedInstance(getApplicationContext(), null);
				ResultSet<ServerSideChapter> rs = dbm.getAllParentChapters(poiLocaitonId, mGuide.getLocationId(), mGuide.getLanguage());
				
				ServerSideChapter chapter = rs.get(0);
				
				rs.close();
				if (chapter != null) {
					mParentChapter = chapter.getParentChapter();
					mSelectedIndex = mParentChapter.getChildChapters().indexOf(chapter);
				}
			}
		} catch (DatabaseManagerException e) {
			e.printStackTrace();
		} catch (OrMapperException e) {
			e.printStackTrace();
		}
	}

}
