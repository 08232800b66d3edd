/*
 * Decides when to ask the user to rate the app and shows that dialog, plus an upgrade notice and a
 * push notification warning. The POI-view, guide-download and map-download triggers first pass
 * suppressDisplay. That check reads a resource switch, per-version rated and don't-show-again
 * flags, and a hold-off since the last recorded display, all kept in the user preferences object.
 * showPrompt builds a custom dialog whose three buttons rate, defer (for good if the checkbox is
 * ticked) or ask for feedback. Rating and feedback run after a toast and a fixed delay. An
 * instance is bound to one activity, and setFinishOnDismiss makes every rating button also finish
 * it.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.util.List;

/**
 * Shows rating prompts and related dialogs to the user
 */
public class AppPrompter {
    /**
     * Milliseconds between the toast and the delayed store or email action. The same value is
     * passed to showLongToast along with the toast.
     */
    private static int RATING_RUNNABLE_DELAY = 5000;
    Activity mActivity = null;
    Resources mResources = null;
    UserSharedPreferences mUsp = null;
    String mVersionName = null;
    boolean mFinishOnDismiss = false;
    /**
     * The Handler is bound to the looper of the thread that builds this object. showPrompt posts
     * the delayed runnable to it, and mRatingRunnable holds the last one posted.
     */
    Handler mRatingHandler = new Handler();
    Runnable mRatingRunnable = null;

    public AppPrompter(Activity activity) {
        mActivity = activity;
        mResources = activity.getResources();
        // If no preferences object is returned, suppressDisplay blocks the POI, guide and map
        // triggers.
        mUsp = DataController.getInstance().getUserSharedPreferences(activity.getApplicationContext());
        // All prompt flags and counters are keyed by this version name, so a new app version
        // starts with fresh rated, don't-show-again and view-count state.
        mVersionName = mResources.getString(R.string.version_name);
    }

    public void handlePoiView(int guideId) {
        if(suppressDisplay()) {
            return;
        }


        // POI views are counted per version and guide. Views below the limit only raise the
        // counter, and once it reaches the limit each later view tries to show the prompt, because
        // the counter is not reset here. Example: with a limit of 3, views one to three take the
        // count from 0 to 3, and the fourth view shows the dialog.
        if(mUsp.getPoiViewCount(mVersionName, guideId) < mResources.getInteger(R.integer.app_prompter_poi_limit)) {
            Log.e("garsavex","DDEBUG current poiviewcount:"+mUsp.getPoiViewCount(mVersionName, guideId));
            mUsp.setPoiViewCount(mVersionName, guideId,
                    mUsp.getPoiViewCount(mVersionName,guideId) + 1);
        } else {
            showPrompt(R.string.app_prompt_dialog_poi_rate_title, R.string.app_prompt_dialog_poi_rate_text, true);
        }
    }

    // Method called after a guide has been downloaded.
    // Currently only takes number of guides downloaded as criterium.
    public void handleGuideDownload() {
        if(suppressDisplay()) {
            return;
        }

        // This prompt appears at most once per version. The flag is set before the dialog shows,
        // so it stays set however the dialog is closed.
        if(mUsp.getAppPromptAfterGuideDownloadAlreadyShown(mVersionName) == false) {

            DatabaseManager dbMgr = null;
            int numberOfGuides = 0;
            // Check to see if the number of downloaded Guides is equal to or above threshold
            try {
                // A database failure leaves the count at zero, so no prompt appears unless the
                // threshold is zero or less.
                dbMgr = DatabaseManager.connectedInstance(mActivity.getApplicationContext(), null);
                Language currentLanguage = ActivityHelper.getLanguage(mResources);
                // Counts the guides the database returns for the current UI language.
                List<Guide> theGuideList = dbMgr.getGuides(currentLanguage);
                numberOfGuides = theGuideList.size();

            } catch (DatabaseManagerException e) {
                Log.e("garsavex","Could not get list of guides",e);
            }
            if(numberOfGuides >= mResources.getInteger(R.integer.app_prompter_guide_count)) {
                mUsp.setAppPromptAfterGuideDownloadAlreadyShown(mVersionName, true);
                showPrompt(R.string.app_prompt_dialog_guide_download_title,
                        R.string.app_prompt_dialog_guide_download_text, true);

            }
            Log.e("garsavex","DDEBUG: number of guides: "+ numberOfGuides);

        }

    }

    /**
     * This trigger has no counter, so every map download that is not suppressed shows the prompt.
     * The return value tells the caller whether it did.
     */
    public boolean handleMapDownload() {
        if(suppressDisplay()) {
            return false;
        }

        showPrompt(R.string.app_prompt_dialog_map_download_title,
                R.string.app_prompt_dialog_map_download_text, true);

        return true;


    }

    /**
     * Only the global resource switch is honoured. The rated, don't-show-again and hold-off checks
     * are skipped, so this dialog can be opened on demand. It reuses the POI text and hides the
     * checkbox.
     */
    public boolean handleGeneralRateDialog() {
        if(!mResources.getBoolean(R.bool.app_prompter_enabled)) {
            return false;
        }

        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_poi_rate_text, false);

        return true;
    }

    public boolean suppressDisplay() {
        // A missing preferences object counts as suppressed, because none of the flags below can
        // be read.
        if(!mResources.getBoolean(R.bool.app_prompter_enabled) ||
                mUsp == null ||
                mUsp.getAppPromptAlreadyRated(mVersionName) ||
                mUsp.getAppPromptDontShowAgain(mVersionName)) {
            return true;
        }

        // The hold-off resource is in seconds and is converted to milliseconds. For example, 86400
        // blocks the prompt for one day after the stored last-display time.
        if(System.currentTimeMillis() - mUsp.getAppPromptLastDisplayed() <
                mResources.getInteger(R.integer.app_prompter_holdoff_seconds)*1000) {
            return true;
        }

        return false;
    }

    public void showPrompt(int titleId, int infoId, boolean checkboxEnabled) {

        final String dialogTitle = mResources.getString(titleId);
        final String dialogDetailText = mResources.getString(infoId);

        // The billing method name goes into the feedback subject. When no method is set, an empty
        // string is used, which leaves two adjacent spaces in the subject.
        final String billingMethod = (BillingFactory.getBillingMethod() == null) ? "" : BillingFactory.getBillingMethod().toString();

        final String[] recipients = {mResources.getString(R.string.feedback_email_address)};
        // The subject is the formatted feedback subject with the version name, then the billing
        // method, then a fixed postfix, joined by single spaces.
        final String appFeedbackSubject = mActivity.getString(R.string.common_feedback_subject, mResources.getString(R.string.version_name)) + " "+ billingMethod + " " + mResources.getString(R.string.rate_feedback_email_postfix);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View customDialog = inflater.inflate(R.layout.dialog_layout, null);
        final View dialogWarning= inflater.inflate(R.layout.dialog_warning, null);
        TextView dialogWarning_Title = (TextView) dialogWarning.findViewById(R.id.Dialog_Warning_Text);
        dialogWarning_Title.setText(dialogDetailText);

        LinearLayout contentContainer = (LinearLayout) customDialog.findViewById(R.id.CustomDialog__ContentContainer);
        contentContainer.addView(dialogWarning);

        // The lookup runs on the outer layout after the warning view has been added, so a checkbox
        // inside the warning layout is found as well.
        final CheckBox dialogWarning_CheckBox = (CheckBox) customDialog.findViewById(R.id.Dialog_Warning_CheckBox);
        if(!checkboxEnabled) {
            // When the checkbox is hidden the user cannot tick it, so "not now" only closes the
            // dialog.
            dialogWarning_CheckBox.setVisibility(View.GONE);
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("ShowToast")
            public void onClick(DialogInterface dialog, int which) {
                // A new toast is made on each click, but only the positive and neutral branches
                // set its text and show it.
                Toast toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // The version is marked as rated before the store opens, so prompts stop for
                    // this version even if the user never leaves a rating.
                    mUsp.setAppPromptAlreadyRated(mResources.getString(R.string.version_name), true);
                    // The store address is the link prefix resource followed by the package-name
                    // resource.
                    final Intent appUrlIntent = ActivityHelper.createExternalUrlIntent(mResources.getString(R.string.app_store_app_link)+
                            mResources.getString(R.string.java_package));
                    toast.setText(mResources.getString(R.string.app_prompt_rate_like_it_call_to_action));
                    ViewHelper.showLongToast(toast, RATING_RUNNABLE_DELAY);
                    mRatingRunnable = new Runnable() {
                        public void run() {
                            mActivity.startActivity(appUrlIntent);
                        }
                    };
                    // The store page opens only after the delay, so the toast is seen first.
                    mRatingHandler.postDelayed(mRatingRunnable, RATING_RUNNABLE_DELAY);
                }

                // "Not now" stops future prompts only when the checkbox is ticked. Otherwise only
                // the hold-off and the triggers' own rules decide when the next prompt appears.
                if(( which == DialogInterface.BUTTON_NEGATIVE) &&  dialogWarning_CheckBox.isChecked()) {
                    mUsp.setAppPromptDontShowAgain(mResources.getString(R.string.version_name),true);
                }

                // "Needs work" always sets don't-show-again, then opens a feedback email after the
                // same delay.
                if(which == DialogInterface.BUTTON_NEUTRAL) {
                    mUsp.setAppPromptDontShowAgain(mResources.getString(R.string.version_name),true);
                    toast.setText(mResources.getString(R.string.app_prompt_rate_needs_work_call_to_action));
                    ViewHelper.showLongToast(toast, RATING_RUNNABLE_DELAY);
                    mRatingRunnable = new Runnable() {
                        public void run() {
                            ActivityHelper.sendEmail(mActivity, recipients, appFeedbackSubject, mResources.getString(R.string.app_prompt_rate_feedback_text), null);
                        }
                    };
                    mRatingHandler.postDelayed(mRatingRunnable, RATING_RUNNABLE_DELAY);
                }

                // This runs after every button, so with finish-on-dismiss enabled the activity
                // finishes before the delayed store or email runnable fires.
                if(mFinishOnDismiss) {
                    mActivity.finish();
                }
            }
        };


        ViewHelper.promptUser(mActivity, dialogTitle,customDialog, mResources.getString(R.string.app_prompt_dialog_button_rate_like_it),
                mResources.getString(R.string.app_prompt_dialog_button_rate_not_now), mResources.getString(R.string.app_prompt_dialog_button_rate_needs_work), onClickListener);

    }

    public void showUpgradeCompletedPrompt(final String guideName) {

        DialogInterface.OnClickListener upgradeDialogDismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        String dialogText = mActivity.getString(R.string.billing_choice_after_upgrade, guideName);
        ViewHelper.showInfo(null, dialogText, upgradeDialogDismissListener,
                mActivity);
        // The flag is set as soon as the dialog is shown, not when the user dismisses it.
        mUsp.setOpenGuideAfterDownload(true);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public AppPrompter setFinishOnDismiss(boolean finish) {
        mFinishOnDismiss = finish;
        return this;
    }

    public static void showPushNotificationAlert(final Activity activity) {
        // Uses a private preferences file named after Main's class name, separate from the user
        // preferences object. The warning keeps appearing until the user ticks the box and presses
        // the button.
        final SharedPreferences preferences = activity.getSharedPreferences(Main.class.getName(), Context.MODE_PRIVATE);
        final boolean showWarning = preferences.getBoolean("PUSH_SHOW_WARNING", true);

        if(showWarning) {
            LayoutInflater inflater = activity.getLayoutInflater();

            View customDialog = inflater.inflate(R.layout.dialog_layout, null);
            View dialogWarning = inflater.inflate(R.layout.dialog_warning, null);

            TextView dialogWarning_Title = (TextView) dialogWarning.findViewById(R.id.Dialog_Warning_Text);
            dialogWarning_Title.setText(R.string.notifications_prompt_warning);

            LinearLayout contentContainer = (LinearLayout) customDialog.findViewById(R.id.CustomDialog__ContentContainer);
            contentContainer.addView(dialogWarning);

            final CheckBox checkBox = (CheckBox) customDialog.findViewById(R.id.Dialog_Warning_CheckBox);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int ignore) {
                    if (checkBox.isChecked()) {
                        Editor edit = preferences.edit();
                        edit.putBoolean("PUSH_SHOW_WARNING", false);
                        // commit writes synchronously, so the flag is saved before the dialog is
                        // dismissed.
                        edit.commit();
                    }
                    dialog.dismiss();
                }
            };

            // Only an OK button label is given; the other two labels are null.
            ViewHelper.promptUser(activity, activity.getString(com.garsavex.android.bestofberlin.R.string.dialog_info_title), customDialog,
                    activity.getString(com.garsavex.android.bestofberlin.R.string.dialog_ok), null, null, onClickListener);
        }
    }
}
