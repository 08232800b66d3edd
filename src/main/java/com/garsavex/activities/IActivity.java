/*
 * Common surface of screens that helpers such as DownloadProgressHandler and
 * LoginRequiredAPIListener use to reach resources, start activities, post work to the UI thread
 * and show dialogs without depending on a concrete Activity or fragment.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;

public interface IActivity {
    View findViewById(int resourceId);

    Context getApplicationContext();

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);

    void startActivity(Intent intent);

    void runOnUiThread(Runnable runnable);

    void dismissDialog(int which);

    void showDialog(int dialogId);

    /**
     * The dialog helpers return the AlertDialog they show, so callers can keep it and dismiss it
     * later.
     */
    AlertDialog showInfo(String info);

    AlertDialog showError(String error);

    AlertDialog showQuestion(String message, String positive, String negative, DialogInterface.OnClickListener clickListener);

    void showFatal(String error, int result);

    Language getLanguage();

    String getString(int resourceId);

    String getString(int resourceId, Object... formatArgs);

    void safeDismissDialog(int which);

    void onNetworkStatusChanged(NetworkManagerInterface.Status from, NetworkManagerInterface.Status to);
}
