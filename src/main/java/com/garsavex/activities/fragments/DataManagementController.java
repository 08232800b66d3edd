/*
 * Builds and drives the data-management screen for one guide inside an
 * AbstractGuideBillingFragment. On construction and on each inflateView call, reloadPurchaseInfo
 * re-reads the guide and its purchase record from the DatabaseManager, picks a layout by purchase
 * state and the miniapp flag, and fills it, so getView returns whichever layout was built last.
 * Buttons carry integer tags, and this class is their touch listener; onTouch turns a release into
 * download, purchase, coupon, store-link or confirmed delete calls on the fragment. The fragment
 * reports results back through refreshAfterPurchase, which reads the isUpgradeDownload,
 * isIndividualDelete and mAppPrompterHandlesFinish flags set earlier to decide whether to redraw,
 * open another screen or finish.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.activities.IActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.services.download.Mode;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataManagementController implements View.OnTouchListener {

    /**
     * Action tags stored on buttons with View.setTag; onTouch reads them back to choose what the
     * download button, coupon button or container-app logo does.
     */
    private static final int BUTTON_TAG_DOWNLOAD_GUIDE = 1;
    private static final int BUTTON_TAG_DOWNLOAD_MAP = 2;
    private static final int BUTTON_TAG_DOWNLOAD_PHOTOS = 3;
    private static final int BUTTON_TAG_DOWNLOAD_ALL = 4;
    private static final int BUTTON_TAG_UPGRADE = 5;
    private static final int BUTTON_TAG_COUPON = 6;
    private static final int BUTTON_TAG_UPGRADE_CONTAINER_APP = 7;

    /**
     * Delete tags reuse the values 1 to 4 of the download tags. They stay apart only because
     * onTouch branches on the view id first, so a tag must not be read without that check.
     */
    private static final int BUTTON_TAG_DELETE_GUIDE = 1;
    private static final int BUTTON_TAG_DELETE_MAP = 2;
    private static final int BUTTON_TAG_DELETE_PHOTOS = 3;
    private static final int BUTTON_TAG_DELETE_ALL = 4;

    /**
     * Positions inside each DEFAULT_RESOURCES_* array. Every array must list its nine entries in
     * exactly this order, because decorateDownloadLayout indexes them without any check.
     */
    private static final int RESOURCES_INDEX_ICON_DOWNLOAD = 0;
    private static final int RESOURCES_INDEX_TITLE = 1;
    private static final int RESOURCES_INDEX_BTN_ICON_DOWNLOAD = 2;
    private static final int RESOURCES_INDEX_BTN_ICON_UPDATE = 3;
    private static final int RESOURCES_INDEX_BTN_TEXT_DOWNLOAD = 4;
    private static final int RESOURCES_INDEX_BTN_TEXT_UPDATE = 5;
    private static final int RESOURCES_INDEX_BTN_TAG_DOWNLOAD = 6;
    private static final int RESOURCES_INDEX_BTN_TAG_DELETE = 7;
    private static final int RESOURCES_INDEX_CONTENT_DESCRIPTION = 8;

    /**
     * Passed as the integer argument of the data_mgmt_download_size string when each premium row
     * is drawn.
     */
    public static final int DOWNLOAD_SIZE_GUIDE = 3;
    public static final int DOWNLOAD_SIZE_MAP = 50;
    public static final int DOWNLOAD_SIZE_PHOTOS = 40;
    public static final int DOWNLOAD_SIZE_ALL = 100;

    /**
     * Guide row: both icon slots hold the update icon and both text slots hold the update text, so
     * its button looks the same whether or not a guide timestamp exists.
     */
    private static final int[] DEFAULT_RESOURCES_GUIDE = new int[]{R.drawable.icon_download, R.string.data_mgmt_download_guide,
        R.drawable.button_icon_update, R.drawable.button_icon_update, R.string.data_mgmt_download_btn_update, R.string.data_mgmt_download_btn_update,
        BUTTON_TAG_DOWNLOAD_GUIDE, BUTTON_TAG_DELETE_GUIDE, R.string.content_description_data_management_guide};

    private static final int[] DEFAULT_RESOURCES_MAP = new int[]{R.drawable.icon_map, R.string.data_mgmt_download_map,
        R.drawable.button_icon_download, R.drawable.button_icon_update, R.string.data_mgmt_download_btn_download, R.string.data_mgmt_download_btn_update,
        BUTTON_TAG_DOWNLOAD_MAP, BUTTON_TAG_DELETE_MAP, R.string.content_description_data_management_map};

    private static final int[] DEFAULT_RESOURCES_PHOTO = new int[]{R.drawable.icon_photo, R.string.data_mgmt_download_photo,
        R.drawable.button_icon_download, R.drawable.button_icon_update, R.string.data_mgmt_download_btn_download, R.string.data_mgmt_download_btn_update,
        BUTTON_TAG_DOWNLOAD_PHOTOS, BUTTON_TAG_DELETE_PHOTOS, R.string.content_description_data_management_photo};

    /**
     * Full-download row: both text slots use the download-all text, and decoratePremiumLayout
     * passes a null date for it, so only the download icon slot is ever shown.
     */
    private static final int[] DEFAULT_RESOURCES_FULL = new int[]{R.drawable.icon_photo_map_text, R.string.data_mgmt_download_all,
        R.drawable.button_icon_download, R.drawable.button_icon_update, R.string.data_mgmt_download_btn_download_all, R.string.data_mgmt_download_btn_download_all,
        BUTTON_TAG_DOWNLOAD_ALL, BUTTON_TAG_DELETE_ALL, R.string.content_description_data_management_full};

    /**
     * Inserted into the container-app texts; the other layouts use the guide's own name instead.
     */
    private String mGuideName = null;
    private Guide mGuide = null;

    /**
     * First purchase record of the guide, refreshed by reloadPurchaseInfo and
     * areAllElementsDeleted. Null means no record was found.
     */
    private GuidePurchaseState mGuidePurchaseInfo = null;
    /**
     * Holds the AppPrompter result from message code 12. While true, the code 22 and code 25
     * branches leave finishing the fragment to the prompter.
     */
    private boolean mAppPrompterHandlesFinish = false;
    /**
     * Set when upgrade or coupon is touched. Under message code 25 it makes refreshAfterPurchase
     * open the cover-flow screen, and it is cleared there.
     */
    private boolean isUpgradeDownload = false;
    /**
     * Set when the map or photo delete question is shown. Under message code 22, when data is
     * left, it makes refreshAfterPurchase redraw the premium layout instead of leaving the screen.
     */
    private boolean isIndividualDelete = false;
    private boolean mHideTitleBar = false;
    private DateFormat mDateFormat = null;
    private DatabaseManager mDatabaseManager = null;
    /**
     * Root of the layout last inflated by reloadPurchaseInfo. It is replaced on every reload and
     * read by all decorate methods.
     */
    private View mContentView = null;
    private Language mLanguage = null;

    private AbstractGuideBillingFragment mGuideBillingFragment = null;
    private UserSharedPreferences mUsp;

    /**
     * Runs the main constructor, then appends the price in brackets to the upgrade button label.
     * For example, a label "Upgrade" with price "1.99" becomes "Upgrade (1.99)". The label is
     * looked up under one id and, if absent, under the basic id, so the inflated layout must
     * contain one of them.
     */
    public DataManagementController(AbstractGuideBillingFragment guideBillingFragment, View contentView, DatabaseManager databaseManager, Guide guide, String guideName,
            Language language, boolean hideTitleBarOnCreation, String guidePrice) {
        this(guideBillingFragment, contentView, databaseManager, guide, guideName, language, hideTitleBarOnCreation);
        TextView upgradeTextView = (TextView) mContentView.findViewById(R.id.data_mgmt_upgrade_button_text);
        if (upgradeTextView == null) {
            upgradeTextView = (TextView) mContentView.findViewById(R.id.data_mgmt_upgrade_button_text_basic);
        }
        String upgradeButtonText = upgradeTextView.getText() + " (" + guidePrice + ")";
        upgradeTextView.setText(upgradeButtonText);
    }

    /**
     * The fragment must be assigned first, because getContext, the date format and the shared
     * preferences all go through it. reloadPurchaseInfo runs last because it inflates and
     * decorates the view at once and needs every field set.
     */
    public DataManagementController(AbstractGuideBillingFragment guideBillingFragment, View contentView, DatabaseManager databaseManager, Guide guide, String guideName,
            Language language, boolean hideTitleBarOnCreation) {
        mGuideBillingFragment = guideBillingFragment;
        mGuide = guide;
        mGuideName = guideName;
        mLanguage = language;
        mHideTitleBar = hideTitleBarOnCreation;
        // Uses the device's locale-dependent short date format for the last-update texts.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        mUsp = DataController.getInstance().getUserSharedPreferences(mGuideBillingFragment.getActivity());
        mDatabaseManager = databaseManager;
        reloadPurchaseInfo();
    }

    /**
     * Rebuilds the screen from fresh database state. Call getView afterwards, since the view it
     * returns is replaced.
     */
    public void inflateView() {
        reloadPurchaseInfo();
    }

    /**
     *
     * @return The view containing the appropriate layout as decorated by this controller.
     */
    public View getView() {
        return mContentView;
    }

    public boolean isUpgradeDownload() {
        return isUpgradeDownload;
    }

    /**
     * All strings, resources and the date format are resolved through the fragment's activity.
     */
    private Context getContext() {
        return mGuideBillingFragment.getActivity();
    }

    private DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    private void reloadPurchaseInfo() {
    	// A miniapp build shows a free guide only the prompt to get the container app. This path
    	// skips the database reload and the title-bar handling below.
    	if (mGuide != null && GuidePurchaseState.isFree(mGuide.getPurchaseState()) && getContext().getResources().getBoolean(R.bool.is_garsavex_miniapp))	{
    			mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_download_containerapp, null);
    			decorateDownloadContainerAppLayout(); 
    	} else {
	        try {
	            // Reloads the guide by location, trip and language, so state changed by downloads,
	            // purchases or deletes is picked up.
	            mGuide = getDatabaseManager().getGuide(mGuide.getLocationId(), mGuide.getTripId(), mGuide.getLanguage());
	            // A guide that is no longer stored ends the screen, and mContentView keeps its
	            // previous value.
	            if (mGuide == null) {
	                mGuideBillingFragment.finish();
	                return;
	            }
	
	            mGuidePurchaseInfo = mGuide.getPurchaseInfo().first();
	
	        } catch (Exception e) {
	            Log.e("garsavex", "could not get purchase information", e);
	        }
	
	        // Writes a default record in download mode. The field itself stays null until the next
	        // reload.
	        if (mGuidePurchaseInfo == null) {
	            Log.e("garsavex", "has no purchase info, creating new one " + mGuide);
	            try {
	                getDatabaseManager().updatePurchaseState(mGuide, Mode.download);
	            } catch (DatabaseManagerException e) {
	                Log.e("garsavex", "could not create default purchase information", e);
	            }
	        }
	
	        if (!mHideTitleBar) {
	            mGuideBillingFragment.getTitleBar().setVisibility(View.VISIBLE);
	        }
	
            // Miniapp: paid states get the premium layout, while PREVIEW and BASIC_FREE get the
            // container-app upgrade layout.
            if (getContext().getResources().getBoolean(R.bool.is_garsavex_miniapp)) {
                if(mGuide.getPurchaseState() != GuidePurchaseState.PurchaseState.PREVIEW && mGuide.getPurchaseState() != GuidePurchaseState.PurchaseState.BASIC_FREE)	 {
    		    	mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_premium, null);															
                    decoratePremiumLayout();	
                } else {
        		    	mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_upgrade_containerapp, null);
        		        decorateUpgradeContainerAppLayout();
                }
    		    
            } else {
	            // Normal build: PREVIEW and BASIC_FREE share decoratePreviewLayout with different
	            // titles; every other state gets the premium layout.
	            if (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.PREVIEW) {
                    mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_preview, null);
                    decoratePreviewLayout(getContext().getString(R.string.data_mgmt_title_bar_preview, mGuide.getName()));
	            } else if (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
	                mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_basic_free, null);
                    decoratePreviewLayout(getContext().getString(R.string.data_mgmt_title_bar_basic_paid, mGuide.getName()));
	            } else {
	                mContentView = mGuideBillingFragment.inflate(mGuideBillingFragment.getLayoutInflater(), R.layout.data_management_layout_premium, null);															
	                decoratePremiumLayout();
	            }
    		}
    	}
    }
    
    /**
     * Drawable alpha runs from 0 to 255, so 80 leaves the background about 31 percent opaque (80 /
     * 255).
     */
    private void setBackgroundImageOpacity(){
    	View backgroundimage = (View) mContentView.findViewById(R.id.DataManagement__BackgroundImage);
    	backgroundimage.getBackground().setAlpha(80);
    }
    
    private void decorateUpgradeContainerAppLayout(){
    	// Both texts take mGuideName as their format argument.
    	String upperText = String.format(getContext().getResources().getString(R.string.data_mgmt_title_bar_upgrade_container_app), mGuideName);
        String lowerText = String.format(getContext().getResources().getString(R.string.data_mgmt_title_lower_bar_upgrade_container_app), mGuideName);
        
        decorateMiniappLayout(upperText, lowerText);
    }
    
    private void decorateDownloadContainerAppLayout(){
    	String upperText = String.format(getContext().getResources().getString(R.string.data_mgmt_title_bar_download_container_app), mGuideName);
        String lowerText = String.format(getContext().getResources().getString(R.string.data_mgmt_title_lower_bar_download_container_app), mGuideName);
    	decorateMiniappLayout(upperText, lowerText); 
        // The download layout has one more description line, which is also formatted with the
        // guide name.
        TextView textViewSubtitle = (TextView) mContentView.findViewById(R.id.data_mgmt_description_download_container_app_1);
        String stringPattern = getContext().getResources().getString(R.string.data_mgmt_description_download_container_app_1);
        textViewSubtitle.setText(String.format(stringPattern, mGuideName));
    }
    
    /**
     * Shared by both container-app layouts. The upper text goes to the title bar's lower line and
     * the lower text goes to the subtitle. The download button and the app logo get the same tag,
     * so touching either opens the store link in onTouch.
     */
    private void decorateMiniappLayout(String upperText, String lowerText) {
        TitleBarDecoration decoration = new TitleBarDecoration();
        decoration.setLowerText(upperText); 
        mGuideBillingFragment.decorateTitleBar(decoration);
        
        
        TextView textViewSubtitle = (TextView) mContentView.findViewById(R.id.DataManagement__ScreenSubtitle);
        textViewSubtitle.setText(lowerText);
        
    	// Later lookups search this child layout rather than the whole content view.
    	View layout = mContentView.findViewById(R.id.DataManagement__Layout);
    	layout.invalidate();
    	
        Button upgradeButton = (Button) layout.findViewById(R.id.DataManagement__Download_Button);
        upgradeButton.setTag(BUTTON_TAG_UPGRADE_CONTAINER_APP);
        upgradeButton.setOnTouchListener(this);
        
        
        ImageView appIcon = (ImageView) layout.findViewById(R.id.DataManagement__AppLogoContainerApp);
        appIcon.setTag(BUTTON_TAG_UPGRADE_CONTAINER_APP);
        appIcon.setOnTouchListener(this);
        
        setBackgroundImageOpacity();
    }
    
    /**
     * Used for the PREVIEW and BASIC_FREE states, with a title bar two lines tall.
     */
    private void decoratePreviewLayout(String titleText) {
        TitleBarDecoration decoration = new TitleBarDecoration();
        decoration.setLowerText(titleText);
        decoration.setTwoLineHeight(true);
        mGuideBillingFragment.decorateTitleBar(decoration);
        
        View layout = mContentView.findViewById(R.id.DataManagement__Layout);
        layout.invalidate();
        
        // Starts the asynchronous coupon check before the rest is filled in; its result arrives
        // later on the UI thread.
        decorateCoupon(layout);
        int communicatedLocationCount = mGuide.getCommunicatedLocationCount(mGuideBillingFragment.getActivity());
        
        // A count of -1 keeps the layout's own bullet text. The count is also shown only while the
        // stored record is PREVIEW, so a BASIC_FREE screen keeps the default text.
        if ((communicatedLocationCount != -1) && (mGuidePurchaseInfo.getState() == GuidePurchaseState.PurchaseState.PREVIEW)) {
            String formattedLocationCount = ViewHelper.getCommunicatedLocationNumberFormat(communicatedLocationCount);
            TextView bulletPoint1 = (TextView) layout.findViewById(R.id.DataManagement__Description_Container__BulletPoint1);
            bulletPoint1.setText(mGuideBillingFragment.getString(R.string.preview_upgrade_screen_bullet_point1, formattedLocationCount));
        }
        
        Button upgradeButton = (Button) layout.findViewById(R.id.DataManagement__Download_Button);
        upgradeButton.setTag(BUTTON_TAG_UPGRADE);
        upgradeButton.setOnTouchListener(this);
        
        Button couponButton = (Button) layout.findViewById(R.id.DataManagement__Coupon_Button);
        couponButton.setTag(BUTTON_TAG_COUPON);
        couponButton.setOnTouchListener(this);
        
        setBackgroundImageOpacity();
    }
    
    


    
    /**
     * Check if a coupon exists. If so,
     * make the text field containing information regarding the coupon visible.
     */
    private void decorateCoupon(final View layout) {
        // Any failure while building or sending the request is only logged, and the coupon text
        // stays as inflated.
        try {
            CouponRequest request = new CouponRequest(getContext(), mLanguage, CouponRequest.CouponRequestType.HAS_VALID, mGuide.getLocationId(), mGuide.getInAppProductId(), null);
            mGuideBillingFragment.getAsync(request, new ConnectionListener<CouponResponse>() {

                // Errors, start and cancel are ignored, so a failed check just shows no coupon.
                public void onError(Request<CouponResponse> request, Exception exception) {
                }

                public void onFinish(final Request<CouponResponse> request, final CouponResponse response) {
                    if ((response != null) && response.isStatusOK()) {
                        // The callback is not assumed to run on the UI thread, so the view changes
                        // are posted there.
                        mGuideBillingFragment.runOnUiThread(new Runnable() {
                            public void run() {
                                // mContentView is read when the runnable runs. If the screen was
                                // reloaded in the meantime, the coupon goes into the newer layout.
                                mContentView.findViewById(R.id.DataManagement__Coupon_Text_Container).setVisibility(View.VISIBLE);
                                TextView couponText = (TextView) mContentView.findViewById(R.id.DataManagement__Coupon_Text);
                                couponText.setText(response.getMessage());
                            }
                        });
                    }
                }

                public void onStart(Request<CouponResponse> request) {
                }

                public void onCancel(Request<CouponResponse> request) {
                }
            });
        } catch (Exception e) {
            Log.e("garsavex", "coupon request failed", e);
        }
    }
    
    /**
     * Fills the four download rows from their resource arrays and stored timestamps; a null
     * timestamp marks that part as not downloaded.
     */
    private void decoratePremiumLayout() {
        TitleBarDecoration decoration = new TitleBarDecoration();
        decoration.setLowerText(getContext().getString(R.string.data_mgmt_title_bar, mGuide.getName()));
        mGuideBillingFragment.decorateTitleBar(decoration);
        
        View layout = mContentView.findViewById(R.id.DataManagement__Layout);
        layout.invalidate();
        
        View guideContainer = layout.findViewById(R.id.DataManagement__Guide_Container);
        decorateDownloadLayout(guideContainer, DEFAULT_RESOURCES_GUIDE, mGuidePurchaseInfo.getTimestampGuide(), DOWNLOAD_SIZE_GUIDE);
        
        View mapContainer = layout.findViewById(R.id.DataManagement__Map_Container);
        decorateDownloadLayout(mapContainer, DEFAULT_RESOURCES_MAP, mGuidePurchaseInfo.getTimestampMap(), DOWNLOAD_SIZE_MAP);
        
        View photoContainer = layout.findViewById(R.id.DataManagement__Photo_Container);
        decorateDownloadLayout(photoContainer, DEFAULT_RESOURCES_PHOTO, mGuidePurchaseInfo.getTimestampPhotos(), DOWNLOAD_SIZE_PHOTOS);
        
        View allContainer = layout.findViewById(R.id.DataManagement__FullDownload_Container);
        // With a null date, the full row always shows its download icon and the not-loaded text,
        // and that text is hidden just below.
        decorateDownloadLayout(allContainer, DEFAULT_RESOURCES_FULL, null, DOWNLOAD_SIZE_ALL);
        // The "full download" container shows no last update date.
        TextView dateText = (TextView) allContainer.findViewById(R.id.DataManagement__Download_UpdateDate);
        dateText.setVisibility(View.GONE);
        
        // Some apps hide the guide delete buttons.
        if (getContext().getResources().getBoolean(R.bool.data_management_hide_guide_delete_button)) {
        	View deleteBtn = guideContainer.findViewById(R.id.DataManagement__Download_Delete);
        	// INVISIBLE keeps the button's space in the layout, unlike GONE.
        	deleteBtn.setVisibility(View.INVISIBLE);
        	
        	deleteBtn = allContainer.findViewById(R.id.DataManagement__Download_Delete);
        	deleteBtn.setVisibility(View.INVISIBLE);	
        }
    }

    /**
     * The row's icon, title, button text, both tags and its accessibility texts all come from the
     * resource array, read through the RESOURCES_INDEX constants.
     */
    private void decorateDownloadLayout(View layout, final int[] resources, Date updated, int size) {
        ImageView icon = (ImageView) layout.findViewById(R.id.DataManagement__Download_Icon);
        icon.setImageResource(resources[RESOURCES_INDEX_ICON_DOWNLOAD]);

        TextView title = (TextView) layout.findViewById(R.id.DataManagement__Download_Title);
        title.setText(resources[RESOURCES_INDEX_TITLE]);

        Button button = (Button) layout.findViewById(R.id.DataManagement__Download_Button);
        // A non-null date selects the update icon and text; null selects the download ones.
        int iconRes = (updated != null) ? resources[RESOURCES_INDEX_BTN_ICON_UPDATE] : resources[RESOURCES_INDEX_BTN_ICON_DOWNLOAD];
        button.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(iconRes), null, null);
        int textRes = (updated != null) ? resources[RESOURCES_INDEX_BTN_TEXT_UPDATE] : resources[RESOURCES_INDEX_BTN_TEXT_DOWNLOAD];
        button.setText(textRes);
        button.setTag(resources[RESOURCES_INDEX_BTN_TAG_DOWNLOAD]);
        button.setOnTouchListener(this);
        // The accessibility texts join the row description directly with Download, Delete or
        // UpdateDate, with no space between.
        button.setContentDescription(getContext().getText(resources[RESOURCES_INDEX_CONTENT_DESCRIPTION]) + "Download");

        View deleteBtn = layout.findViewById(R.id.DataManagement__Download_Delete);
        deleteBtn.setTag(resources[RESOURCES_INDEX_BTN_TAG_DELETE]);
        deleteBtn.setOnTouchListener(this);
        deleteBtn.setContentDescription(getContext().getText(resources[RESOURCES_INDEX_CONTENT_DESCRIPTION]) + "Delete");

        TextView dateText = (TextView) layout.findViewById(R.id.DataManagement__Download_UpdateDate);
        if (updated == null) {
            dateText.setText(R.string.data_mgmt_download_not_loaded);
        } else {
            // Adds the default time zone's offset at that instant before formatting. With an
            // offset of one hour, 3,600,000 ms are added, which can move a late-evening time to
            // the next day.
            Date shiftedUpdate = new Date(updated.getTime() + TimeZone.getDefault().getOffset(updated.getTime()));
            String formatted = mDateFormat.format(shiftedUpdate);
            dateText.setText(getContext().getString(R.string.data_mgmt_download_last_update, formatted));
        }
        dateText.setContentDescription(getContext().getText(resources[RESOURCES_INDEX_CONTENT_DESCRIPTION]) + "UpdateDate");

        TextView downloadSize = (TextView) layout.findViewById(R.id.DataManagement__Download_Size);
        // The size constant passed in fills the format argument of the size string.
        downloadSize.setText(getContext().getString(R.string.data_mgmt_download_size, size));
    }


    /**
     * After a purchase was made, the UI displays information on what to do next.
     */

    public void refreshAfterPurchase(int message) {
        // Handles message codes 22, 12 and 25, and does nothing for other codes. The local copy
        // shadows the field, so the whole method uses one fragment reference. Any exception, such
        // as one from a detached fragment, is only logged by the catch below.
        final AbstractGuideBillingFragment mGuideBillingFragment = this.mGuideBillingFragment;

        try {
            if (mGuideBillingFragment != null) {
                // Code 22 goes to the guide list when no purchase record remains. Otherwise, after
                // a map or photo delete, it redraws the rows.
                if (message == 22) {
                    if (areAllElementsDeleted()) {
                        ViewHelper.showMainActivity(mGuideBillingFragment.getActivity(), "MyGuides");
                        if (!mAppPrompterHandlesFinish) {
                            mGuideBillingFragment.finish();
                        }
                    } else if (isIndividualDelete) {
                        // If an individual element was deleted, refresh previous view.
                        decoratePremiumLayout();
                        // Cleared before returning, so a later code 22 without a new map or photo
                        // delete is not treated as one.
                        isIndividualDelete = false;
                        return;
                    }
                }
                if (message == 12) {
                    // The prompter's return value decides whether the prompter, rather than the
                    // code 22 and 25 branches, finishes the fragment on dismiss.
                    mAppPrompterHandlesFinish = new AppPrompter(mGuideBillingFragment.getActivity()).setFinishOnDismiss(true).handleMapDownload();
                }
                // Code 25 shows a toast first. An upgrade download then opens the cover-flow
                // screen with the open-after-upgrade extra, marks the guide to open after download
                // and finishes. Any other download just finishes, unless the prompter owns that.
                if (message == 25) {
                    Toast toast = Toast.makeText(getContext(), R.string.service_download_successful, Toast.LENGTH_SHORT);
                    toast.show();
                    if (isUpgradeDownload) {
                    	Intent intent = ActivityHelper.createCoverflowIntent((IActivity)mGuideBillingFragment.getActivity(), mGuide);
                    	intent.putExtra("MainCoverFlowActivity_Key_OpenAfterUpgrade", true);                    
                        mGuideBillingFragment.startActivity(intent);
                        isUpgradeDownload = false;
                        mUsp.setOpenGuideAfterDownload(true);
                        mGuideBillingFragment.finish();
                    } else if (!mAppPrompterHandlesFinish) {
                        mGuideBillingFragment.finish();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("garsavex", "Fragment was called after it was detached from activity", e);
        }
    }

    /**
     * Acts only on ACTION_UP and always returns false, so the event is never consumed and other
     * handlers still receive it. It branches on the view id first and only then on the tag, which
     * keeps the overlapping download and delete tag values apart.
     */
    public boolean onTouch(View v, final MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        
        switch (v.getId()) {
            case R.id.DataManagement__Download_Button:
            case R.id.DataManagement__Coupon_Button:
            case R.id.DataManagement__AppLogoContainerApp:
                // The three buttons share this branch and act only when the fragment reports a
                // connection; otherwise the touch is ignored.
                if (mGuideBillingFragment.isInternetConnectionAvailable(getContext().getString(R.string.offline_add_guide_unavailable))) {
                    // Cleared before every action here; only the code 25 upgrade path sets it to
                    // true again.
                    mUsp.setOpenGuideAfterDownload(false);
                    switch((Integer) v.getTag()) {
                    case BUTTON_TAG_DOWNLOAD_GUIDE:
                        mGuideBillingFragment.updateGuide(mGuide, true);
                        break;
                    case BUTTON_TAG_DOWNLOAD_MAP:
                        mGuideBillingFragment.downloadMap(mGuide);
                        break;
                    case BUTTON_TAG_DOWNLOAD_PHOTOS:
                        mGuideBillingFragment.downloadPhotos(mGuide);
                        break;
                    case BUTTON_TAG_DOWNLOAD_ALL:
                        mGuideBillingFragment.downloadAll(mGuide);
                        break;
                    case BUTTON_TAG_UPGRADE:
                    	// Both upgrade and coupon mark the later download as an upgrade for
                    	// refreshAfterPurchase.
                    	isUpgradeDownload = true;
                        mGuideBillingFragment.startPurchase(mGuide, false, false);
                        break;
                    case BUTTON_TAG_COUPON:
                    	isUpgradeDownload = true;
                        mGuideBillingFragment.enterCouponCodeDialog(mGuide);
                        break;
                    case BUTTON_TAG_UPGRADE_CONTAINER_APP:
						// Concatenates the store link prefix and the container app's package name
						// into one external URL.
						Intent intent = ActivityHelper.createExternalUrlIntent(mGuideBillingFragment.getString(R.string.app_store_app_link)
								+ mGuideBillingFragment.getString(R.string.java_package_container_app));
						mGuideBillingFragment.getActivity().startActivity(intent);
                        break;
                    
                    }
                }
                break;
            case R.id.DataManagement__Download_Delete:
                // Captured as final so the dialog listener below acts on the touched button's tag.
                // Guide and full delete share one question and both call deleteGuide.
                final int tag = (Integer) v.getTag();
                String question;

                switch(tag) {
                    case BUTTON_TAG_DELETE_GUIDE:
                    // fall through...
                    case BUTTON_TAG_DELETE_ALL:
                        question = getContext().getString(R.string.data_mgmt_confirm_delete_all, mGuide.getName());
                        break;
                     case BUTTON_TAG_DELETE_MAP:
                        question = getContext().getString(R.string.data_mgmt_confirm_delete_map, mGuide.getName());
                        // Set as soon as the question is shown, whatever the answer.
                        isIndividualDelete = true;
                        break;
                    case BUTTON_TAG_DELETE_PHOTOS:
                        question = getContext().getString(R.string.data_mgmt_confirm_delete_photos, mGuide.getName());
                        isIndividualDelete = true;
                        break;
                    default:
                        // Unknown tag
                        return false;
                }
                
                // The chosen delete runs only when the positive button is pressed; any other
                // answer does nothing.
                ViewHelper.showQuestion(null, question, getContext().getString(R.string.dialog_ok), getContext().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            switch(tag) {
                                case BUTTON_TAG_DELETE_GUIDE:
                                // fall through...
                                case BUTTON_TAG_DELETE_ALL:
                                    mGuideBillingFragment.deleteGuide(mGuide);
                                    break;
                                 case BUTTON_TAG_DELETE_MAP:
                                    mGuideBillingFragment.deleteMap(mGuide);
                                    break;
                                case BUTTON_TAG_DELETE_PHOTOS:
                                    mGuideBillingFragment.deletePhotos(mGuide);
                                    break;
                                default:
                                    // Unknown tag
                            }
                        }
                    }
                }, mGuideBillingFragment.getActivity());
                break;
        }
        return false;
    }

    /**
     *
     * @return true if all elements of the guide have been deleted.
     */
    private boolean areAllElementsDeleted() {
        // Re-reads the first purchase record. If that read throws, the earlier value stays, so a
        // record found before makes this return false.
        try {
            mGuidePurchaseInfo = mGuide.getPurchaseInfo().first();
        } catch (OrMapperException e) {
            Log.w("garsavex", "Could not retrieve guide pruchase info!");
        }
        return (mGuidePurchaseInfo == null);
    }
}
