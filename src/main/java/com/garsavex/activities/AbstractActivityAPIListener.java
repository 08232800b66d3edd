package com.garsavex.activities;

import android.content.DialogInterface;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APITaskListener;
import com.garsavex.api.RedoRunnable;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.XMLResponse;

import java.io.Serializable;

/**
 * Abstract taskListener that handles the showing and the closing of a dialog.
 * To make it capable an activity has to be set via constructor or {@link #setActivity(IActivity)}.
 * To show and close a dialog the dialog has to be created by the activity
 * for the given dialog id.
 */
public class AbstractActivityAPIListener<T extends APIResponse> implements APITaskListener<T>, Serializable {
    /**
     * Serializable, but mActivity is transient, so a deserialized listener has no activity until
     * setActivity is called.
     */
    private static final long serialVersionUID = -3100316277786661331L;
    /**
     * Integer.MIN_VALUE means "no waiting dialog". Every show and dismiss checks it, so it must
     * never be used as a real dialog id.
     */
    protected int mDialogId = Integer.MIN_VALUE;
    /**
     * Every callback dereferences this, so it must be set (by constructor or setActivity) before
     * the task reports anything.
     */
    protected transient IActivity mActivity = null;
    protected boolean mSilent = false;
    /**
     * Only used when a non-silent XMLResponse has no message. If true, the generic network error
     * is shown and doOnDone is not called; if false, nothing is shown and doOnDone is called.
     */
    protected boolean mExpectsMessage = true;

    /**
     * Does not show the waiting dialog!
     */
    public AbstractActivityAPIListener(IActivity activity) {
        mActivity = activity;
    }

    /**
     * Set the {@link IActivity} in which this listener is running.
     * 
     * @param activity The {@link IActivity} in which this listener is running.
     * @param dialogWaitingId The waiting id, to allow this listener to close the dialog.
     */
    public AbstractActivityAPIListener(IActivity activity, int dialogWaitingId) {
        mActivity = activity;
        mDialogId = dialogWaitingId;
    }

    /**
     * Set the {@link IActivity} in which this listener is running.
     * 
     * @param activity The {@link IActivity} in which this listener is running.
     * @param dialogWaitingId The waiting id, to allow this listener to close the dialog.
     * @param silent if this listener does NOT show the message of the response.
     */
    public AbstractActivityAPIListener(IActivity activity, int dialogWaitingId, boolean silent) {
        mActivity = activity;
        mDialogId = dialogWaitingId;
        mSilent = silent;
    }

    /**
     * No dialog id is given, so this listener never shows or dismisses a waiting dialog.
     */
    public AbstractActivityAPIListener(IActivity activity, boolean silent) {
        mActivity = activity;
        mSilent = silent;
    }

    @Override
    public void onStart(final int taskId) {
        if (mDialogId != Integer.MIN_VALUE) {

            // showDialog has to run on the UI thread, so the call is posted and onStart may be
            // called from any thread.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mActivity.showDialog(mDialogId);
                    } catch (Exception e) {
                        // A failure to show the dialog is only logged; the task still runs.
                        Log.e("garsavex", "could not show dialog with id " + mDialogId, e);
                    }
                }
            });
        }

    }

    @Override
    public void onCancel(final int taskId) {
        if (mDialogId != Integer.MIN_VALUE) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mActivity.safeDismissDialog(mDialogId);
                }
            });
        }
    }

    protected void showNetworkError(final T networkResponse) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The waiting dialog is closed first so it does not stay open behind the error.
                if (mDialogId != Integer.MIN_VALUE) {
                    mActivity.safeDismissDialog(mDialogId);
                }

                String errMsg = null;
                // The server's message is used when there is one. A null response, a non-XML
                // response or a null message falls back to the generic network error.
                if (networkResponse != null && networkResponse instanceof XMLResponse) {
                    errMsg = ((XMLResponse) networkResponse).getMessage();
                }
                if (errMsg == null) {
                    errMsg = mActivity.getString(R.string.common_network_error);
                }

                try {
                    mActivity.showError(errMsg);
                } catch (Exception e) {
                    Log.e("garsavex", "could not show error:" + errMsg, e);
                }
            }
        });

    }

    @Override
    public void onError(ErrorCause cause, final int taskId, final T networkResponse, Exception exception, RedoRunnable redoRunnable) {
        // showNetworkError only posts to the UI thread, so doOnError runs on the calling thread
        // and may run before the error is visible.
        Log.e("garsavex", "request failed", exception);
        showNetworkError(networkResponse);
        doOnError(cause, taskId, networkResponse, exception);
    }

    /**
     * if we did not get the `silent` flag and the response is an XMLResponse,
     * its message is shown via `showInfo` and `doOnDone` is called once the user
     * dismisses that dialog.
     */
    @Override
    public void onDone(final int taskId, final T response) {
        // Silent listeners and non-XML responses skip the message dialog and go straight to
        // doOnDone.
        if (!mSilent && response instanceof XMLResponse) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogId != Integer.MIN_VALUE) {
                        mActivity.safeDismissDialog(mDialogId);
                    }
                    try {
                        String msg = ((XMLResponse) response).getMessage();
                        Log.e("garsavex", "DDEBUG: response shows message: " + msg);
                        if (msg == null) {
                            if (mExpectsMessage) {
                                msg = mActivity.getString(R.string.common_network_error);
                                mActivity.showError(msg);
                            } else {
                                doOnDone(taskId, response);
                            }
                        } else {
                            // doOnDone is deferred until the user closes the info dialog, and then
                            // runs on the UI thread.
                            mActivity.showInfo(msg).setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            doOnDone(taskId, response);
                                        }
                                    });
                        }
                    }
                    catch (Exception e) {
                        // Any exception here is only logged, and doOnDone is then not called.
                        Log.i("garsavex", "could not show the response message", e);
                    }
                }
            });
        }
        else {
            // dismiss the waiting dialog and call the derived class's handler
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogId != Integer.MIN_VALUE) {
                        try {
                            // The exception from dismissing a dialog that was never shown is
                            // ignored.
                            mActivity.dismissDialog(mDialogId);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            });
            // Not posted: doOnDone runs on the calling thread, possibly before the waiting dialog
            // has been dismissed.
            doOnDone(taskId, response);
        }
    }

    /**
     * Callback for the derived classes, called by the onError method of
     * the listener interface.
     */
    protected void doOnError(ErrorCause cause, int taskId, T networkResponse, Exception exception) {
        // Default only logs; subclasses override this to react to failures.
        Log.e("garsavex", "DO ON ERROR - not show dialog with id " + mDialogId);
    }

    /**
     * Callback for the derived classes, called by the public onDone method of
     * the listener interface.
     */
    protected void doOnDone(int taskId, T response) {
        // Default only logs; subclasses override this to consume the response.
        Log.e("garsavex", "DO ON DONE - not show dialog with id " + mDialogId);
    }

    @Override
    public boolean isReadyForStart(RedoRunnable redoRunnable) {

        // No precondition: a task using this listener may always start.
        return true;
    }

    @Override
    public void setActivity(IActivity activity) {
        // Rebinds the listener to a new activity, e.g. after deserialization, since mActivity is
        // not serialized.
        this.mActivity = activity;
    }

}
