package com.garsavex.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.activities.MainActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Host-side helpers of the account, API, push and offline tests. */
public final class ApiHost {

    public interface Check {
        boolean ok() throws Exception;
    }

    private ApiHost() {
    }

    /** Runs the main looper until the check holds; fails after 30 s. */
    public static void until(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The app online with nobody logged in, as after a fresh start (the app's singletons outlive a
     * test; its preferences object would keep an earlier test's context).
     */
    public static void reset() {
        DataController.getInstance().setUserSharedPreferences(null);
        NetworkManager nm = NetworkManager.getInstance(RuntimeEnvironment.getApplication());
        if (nm.getStatus(RuntimeEnvironment.getApplication()) == NetworkManagerInterface.Status.OFFLINE) {
            nm.toggleStatus(RuntimeEnvironment.getApplication());
        }
        DataController.getInstance().setUserData(null);
        nm.clearSession();
    }

    /** Starts the app (Main, then MainActivity) online and logged off. */
    public static MainActivity start() throws Exception {
        reset();
        AppHost.launch();
        return AppHost.next(MainActivity.class, 30000);
    }

    /** The message text of the info/error dialog shown last, or null. */
    public static String text(Dialog dialog) {
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(R.id.CustomDialog_messageText);
        return view == null ? null : view.getText().toString();
    }

    /** The app's message dialogs (info, error, question) still showing. */
    public static List<Dialog> messages() {
        List<Dialog> shown = new java.util.ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && text(d) != null) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Waits for a message dialog with this text and returns it. */
    public static AlertDialog message(final String text) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        until("a dialog saying " + text, new Check() {
            public boolean ok() {
                for (Dialog d : messages()) {
                    if (text.equals(text(d))) {
                        found[0] = (AlertDialog) d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Presses OK on the dialog with this text. */
    public static void ok(String text) throws Exception {
        message(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Types into a text field of the screen. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view of the screen. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the Options screen titled with that string. */
    public static void option(Activity main, int titleId) {
        ViewGroup items = (ViewGroup) main.findViewById(R.id.OptionsScreen_ItemsContainer);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.OptionsScreenItemView_Title);
            if (title.getText().toString().equals(string(titleId))) {
                View toggle = row.findViewById(R.id.OptionsScreenItemView_ToggleButton);
                (toggle.getVisibility() == View.VISIBLE ? toggle : row).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + string(titleId));
    }

    /** A unique user name for this run. */
    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Sends a GET to the stand-in server as a test's own setup; returns the body. */
    public static String http(String pathAndQuery, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + pathAndQuery).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        InputStream in = c.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        String set = c.getHeaderField("Set-Cookie");
        in.close();
        return set != null ? set.split(";")[0] + "\n" + body : body;
    }

    /** The first column of the first row of a query on the stand-in server's state, or null. */
    public static String server(String sql, Object... args) {
        File file = new File(System.getProperty("java.io.tmpdir"), "guide-server-stand-in/state.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            String[] values = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = String.valueOf(args[i]);
            }
            Cursor cursor = db.rawQuery(sql, values);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }
}
