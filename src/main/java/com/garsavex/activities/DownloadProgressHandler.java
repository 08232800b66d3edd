/*
 * Drives one progress dialog, plus error dialogs, from Handler messages sent during guide
 * download, import and delete work, choosing the action from msg.what. Start codes build and show
 * the dialog, and progress codes update it from arg1 and arg2. Failure codes dismiss it and show
 * an error on the UI thread. Completion codes refresh an AbstractGuideBillingFragment host and
 * dismiss it. mProgressDialog and mDownloadFailure carry state between messages: a failure stops
 * message 6 from opening the guide until the next start message clears the flag.
 */
package com.garsavex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;

import com.garsavex.DataController;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.view.ProgressDialog;

public class DownloadProgressHandler extends Handler {

    /**
     * Host used for resources, preferences, starting activities and showing errors; when it is an
     * AbstractGuideBillingFragment it also gets the refresh and cancel callbacks.
     */
    private IActivity mActivity;
    /**
     * Only one progress dialog is tracked; start messages keep the current one while it is showing
     * instead of building another.
     */
    private ProgressDialog mProgressDialog;
    private boolean mOpenGuide = true;

    /**
     * Set by handleFailure, cleared by the next start message, and read on message 6 to skip
     * opening the guide after a failed run.
     */
    private boolean mDownloadFailure = false;
    /**
     * Kept so that a new failure dismisses the previous error dialog before its own is shown.
     */
    private AlertDialog mErrorMessageDialog = null;

    public DownloadProgressHandler(IActivity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any exception, such as a ClassCastException from an msg.obj that is not a Guide, is
        // logged instead of escaping handleMessage.
        try {
            switch (msg.what) {
                // Only retitles a dialog that is already on screen and makes it indeterminate;
                // with no dialog showing, the message has no effect.
                case -1: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setTitle(R.string.dialog_vacuuming);
                        mProgressDialog.setIndeterminate(true);
                    }
                    break;
                }

                // Progress-only codes: arg1 is the current value and arg2 the maximum.
                case 3:
                case 10:
                case 14:
                case 21:
                case 27: {
                    updateProgressBar(msg);
                    break;
                }

                // Retitles the dialog for this phase, then updates progress the same way as the
                // codes above.
                case 4: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setTitle(R.string.service_download_guide_import);
                    }
                    updateProgressBar(msg);
                    break;
                }

                case 28: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setTitle(R.string.service_download_guide_node_index_db_import);
                    }
                    updateProgressBar(msg);
                    break;
                }
                // The failure codes differ only in their error string; each one dismisses the
                // progress dialog and marks the run failed.
                case 7: {
                    handleFailure(R.string.service_download_guide_failed);
                    break;
                }

                case 31: {
                    handleFailure(R.string.service_download_guide_node_index_db_failed);
                    break;
                }

                case 13: {
                    handleFailure(R.string.service_download_guide_failed);
                    break;
                }

                case 8: {
                    handleFailure(R.string.service_download_no_space_left);
                    break;
                }

                case 23: {
                    handleFailure(R.string.service_delete_failed);
                    break;
                }

                // Dismisses without the host refresh done by the completion codes; exceptions from
                // dismiss are ignored.
                case 24: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
                // The start codes have empty bodies and fall through to 18, so buildProgressDialog
                // picks the title and cancel button from msg.what.
                case 33: {
                    // fall through
                }
                case 29: {
                    // fall through
                }
                case 11: {
                    // fall through
                }
                case 5: {
                    // fall through
                }
                case 19: {
                    // fall through
                }
                case 15: {
                    // fall through
                }
                case 20: {
                    // fall through
                }
                case 18: {
                    // Cleared before the showing check, so a start message marks a new run even
                    // when it reuses the current dialog.
                    mDownloadFailure = false;

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        return;
                    }

                    // A new dialog is built only when none is showing, which replaces any earlier
                    // dismissed one.
                    mProgressDialog = buildProgressDialog(msg);
                    mProgressDialog.show();
                    // The negative button is looked up after show() and can be null, because only
                    // codes 11, 15 and 19 add a cancel button.
                    if (mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                        Button view = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        view.setBackgroundResource(R.drawable.button_background_dialog);
                        view.setTextColor(mActivity.getActivity().getResources().getColor(R.color.DialogButtonTextColor));
                    }
                    break;
                }

                case 6: {

                    // The download is recorded as finished in user preferences whether or not the
                    // run failed.
                    UserSharedPreferences preferences = DataController
                            .getInstance().getUserSharedPreferences(mActivity.getApplicationContext());

                    preferences.setGuideDownloadFinished(true);

                    // The guide opens only if the user preference asks for it and no failure has
                    // been handled since the last start message; msg.obj must then be the Guide.
                    if (preferences.getOpenGuideAfterDownload() && !mDownloadFailure) {
                        Guide guide = (Guide) msg.obj;
                        Intent intent = ActivityHelper.createCoverflowIntent(mActivity, guide);

                        // clear the activities above the cover flow
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("MainCoverFlowActivity_Key_FirstOpen", true);

                        mActivity.startActivity(intent);
                    }
                }
                // Message 6 has no break and falls into this group, so after the optional guide
                // launch it also refreshes the host and dismisses the dialog.
                case 12:
                case 16:
                case 22:
                case 25:
                case 30: {
                    // The raw message code is passed on so the fragment can tell which operation
                    // finished.
                    if (mActivity instanceof AbstractGuideBillingFragment) {
                        ((AbstractGuideBillingFragment) mActivity).refreshAfterPurchase(msg.what);
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("garsavex", "Could not handle message " + msg, e);
        }

    }

    /**
     * Only changes a dialog that is showing. For example, arg1 = 12 and arg2 = 40 set progress 12
     * of max 40, and for code 14 the title becomes the photo string formatted with the guide name,
     * 12 and 40.
     */
    private void updateProgressBar(Message msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgress(msg.arg1);
            mProgressDialog.setMax(msg.arg2);
            if (msg.what == 14) {
                Guide guide = (Guide) msg.obj;
                mProgressDialog.setTitle(mActivity.getString(R.string.dialog_downloading_photos, guide.getName(), msg.arg1, msg.arg2));
            }
        }
    }

    /**
     * Only codes 11, 15 and 19 get a cancel button. Every other start code keeps the default
     * downloading-guide title without a button, including 5, which has no case of its own here.
     */
    private ProgressDialog buildProgressDialog(Message msg) {
        ProgressDialog progressDialog = new ProgressDialog(mActivity.getActivity(),
                R.style.Garsavex_Theme_Dialog);

        boolean isCancelable = false;
        int titleId = R.string.dialog_downloading_guide;

        switch (msg.what) {

            case 15: {
                titleId = R.string.dialog_downloading_photos;
                isCancelable = true;
                break;
            }
            case 29: {
                titleId = R.string.dialog_downloading_guide_node_index_db;
                break;
            }
            case 11: {
                titleId = R.string.dialog_downloading_map;
                isCancelable = true;
                break;
            }
            case 18: {
                titleId = R.string.dialog_delete_guide;
                break;
            }
            case 33: {
                titleId = R.string.dialog_delete_guide_node_index_db;
                break;
            }
            case 19: {
                titleId = R.string.dialog_delete_photos;
                isCancelable = true;
                break;
            }
            case 20: {
                titleId = R.string.dialog_delete_map;
                break;
            }
            default: {
                break;
            }
        }

        // With a Guide in msg.obj, the title string is formatted with the guide name, arg1 and
        // arg2; otherwise the raw resource is used.
        if (msg.obj != null && msg.obj instanceof Guide) {
            Guide guide = (Guide) msg.obj;
            progressDialog.setTitle(mActivity.getString(titleId, guide.getName(), msg.arg1, msg.arg2));
        } else {
            progressDialog.setTitle(titleId);
        }
        // Max starts at 100 until the first progress message replaces it with arg2.
        progressDialog.setMax(100);
        // Back presses never close the dialog, so the cancel button is the only way out for the
        // user, and it exists only for the cancelable codes.
        progressDialog.setCancelable(false);

        if (isCancelable) {
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    mActivity.getString(R.string.CANCEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A billing-fragment host is asked to stop its request before the
                            // dialog closes; other hosts only lose the dialog.
                            if (mActivity instanceof AbstractGuideBillingFragment) {
                                ((AbstractGuideBillingFragment) mActivity).
                                        cancelRequest();
                            }
                            dialog.dismiss();
                        }
                    }
            );
        }

        return progressDialog;
    }

    /**
     * Dismisses both dialogs at once on the calling thread, then posts showError to the UI thread
     * and stores the new dialog when that runs.
     */
    private void handleFailure(final int resId) {
        mDownloadFailure = true;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mErrorMessageDialog != null && mErrorMessageDialog.isShowing()) {
            mErrorMessageDialog.dismiss();
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mErrorMessageDialog = mActivity.showError(mActivity.getString(resId));
            }
        });
    }

    public boolean getOpenGuide() {
        return mOpenGuide;
    }

    public void setOpenGuide(boolean openGuide) {
        this.mOpenGuide = openGuide;
    }
}
