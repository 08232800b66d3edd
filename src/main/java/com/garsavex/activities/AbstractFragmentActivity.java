/*
 * Base activity that builds its screen from fragments and serves as the dialog host for API
 * listeners. onCreate requests portrait orientation, optionally connects the database, then asks
 * the subclass for fragments and adds each one to a shared container. The mFragments array is the
 * state the event methods share: new intents, search, back, network status and activity results
 * are each forwarded to the AbstractFragment instances in array order. The dialog methods let
 * AbstractActivityAPIListener show and dismiss the DIALOG_WAIT progress dialog and report
 * messages. Network, photo and database managers and the language are looked up lazily and cached.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garsavex.DataController;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.OfflineModeController;
import com.garsavex.helpers.OptionsMenuHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.Response;

/**
 * Abstract activity that handles the showing and the closing of a dialog.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity implements IActivity
{
    public static final String KEY_USAGE_TYPE = "AbstractActivityKey_UsageType";

    public static final String Key_NavigationBarVisibility = "AbstractActivityKey_NavigationBarVisibility";

    /**
     * Dialog id that onCreateDialog turns into the waiting progress dialog; listeners pass it as
     * their dialogWaitingId so they can show and dismiss it.
     */
    public static final int DIALOG_WAIT = 1;

    /**
     * Filled on the first getNetworkManager call and reused after that.
     */
    private NetworkManager mNetworkManager = null;
    private PhotoManager mPhotoManager = null;
    /**
     * Set in onCreate when connectDatabase is true, otherwise on the first getDatabaseManager
     * call; it stays null while connecting fails.
     */
    private DatabaseManager mDatabaseManager = null;
    private Language mLanguage = null;
    private OfflineModeController mOfflineModeController = null;
    /**
     * Looked up in onResume; it stays null on layouts without the offline button, and
     * mOfflineModeController then stays null too.
     */
    private View mOfflineContainer;
    private View mDayPlannerContainer;

    /**
     * Holds the same instances that were added in onCreate, so forwarded events reach the
     * fragments that are actually on screen.
     */
    protected Fragment mFragments[] = null;

    /**
     * The platform normally calls onCreateDialog only the first time an id is shown and reuses
     * that dialog afterwards, so this holds the one waiting dialog that was built.
     */
    protected Dialog mWaitingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The plain lifecycle entry always connects the database; a subclass that must skip that
        // calls the two-argument overload with false.
        onCreate(savedInstanceState, true);
    }

    /**
     * Called before super.onCreate so the orientation is requested before the window exists;
     * override it to allow other orientations.
     */
    protected void setupScreenOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void onCreate(Bundle savedInstanceState, boolean connectDatabase)
    {
        setupScreenOrientation();

        super.onCreate(savedInstanceState);

        if (connectDatabase)
        {
            try
            {
                // A failure is only logged, leaving mDatabaseManager null; getDatabaseManager
                // tries again later.
                mDatabaseManager = DatabaseManager.connectedInstance(getApplicationContext(), null);
            }
            catch (DatabaseManagerException e)
            {
                Log.e("garsavex", "Could not re-connect database manager", e);
            }
        }

        mFragments = createFragments();
        // A null or empty array skips both setContentView and the fragment transaction, so the
        // subclass must set up its own content.
        if (null != mFragments && 0 != mFragments.length)
        {
            setContentView(R.layout.common_fragment_container_layout);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Add each fragment to the Activity
            for (Fragment fragment : mFragments)
            {
                // Every fragment gets the same extras Bundle of the launch intent, set before the
                // transaction attaches it.
                fragment.setArguments(getIntent().getExtras());
                // All fragments go into the one container and are stacked in array order.
                fragmentTransaction.add(R.id.FragmentActivity_FragmentContainer, fragment);
            }

            fragmentTransaction.commit();
        }
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		// The session opened here is closed in onStop, and a page view is logged each time the
		// activity becomes visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		
		Log.i("FlurrySession",  this.toString() + " Start session");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		
		Log.i("FlurrySession",  this.toString() + " End session");
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only the extras are passed on, and setIntent is not called, so getIntent still returns
        // the launch intent.
        for (Fragment fragment : mFragments)
        {
            if (fragment instanceof AbstractFragment)
            {
                ((AbstractFragment) fragment).onNewIntent(intent.getExtras());
            }
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        for (Fragment fragment : mFragments)
        {
            if (fragment instanceof AbstractFragment)
            {
                // The first fragment that returns true ends the search handling; if none does,
                // false lets the platform do nothing special.
                if (((AbstractFragment) fragment).onSearchRequested())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
    	boolean handled = false;
    	
        // Fragments are asked in array order, and the first that handles back stops the loop.
        for (Fragment fragment : mFragments)
        {
            if (fragment instanceof AbstractFragment)
            {
            	handled = ((AbstractFragment) fragment).onBackPressed();
            	if (handled)
            	{
            		break;
            	}
            }
        }

        if (!handled)
        {
            // When this activity is the root of its task, going back leaves the app, so the app
            // end is reported first.
            if (isTaskRoot())
            {
                FlurryHelper.onEndApp(getActivity());
            }
        	super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The lookup is repeated on each resume until the container is found.
        if (mOfflineContainer == null)
        {
            mOfflineContainer = findViewById(R.id.NavigationBar__OfflineButtonContainer);
        }
        if (null != mOfflineContainer)
        {
            // The controller is fetched again on every resume with this activity and container,
            // and its onPause is called from onPause below.
            mOfflineModeController = OfflineModeController.getInstance(this, mOfflineContainer);
            mOfflineModeController.decorateNavigationButton();
        }
        
        //check if day planner is still Active.
        handleDayPlannerButtonState();

    }
    
    protected void handleDayPlannerButtonState()
    {
        // The selection state is set only on the call that first finds the container; once it is
        // cached, later calls skip the whole block.
        if (mDayPlannerContainer == null)
        {
            mDayPlannerContainer = findViewById(R.id.NavigationBar__DayPlannerButtonContainer);
            if (mDayPlannerContainer != null)
            {
            	// The button background shows whether the day planner manager reports itself
            	// active.
            	setNavbarIconSelected(findViewById(R.id.NavigationBar__DayPlannerButtonView), (DataController.getInstance().getDayPlannerManager(getApplicationContext())).isActive());
            }   
        }
    }

    @Override
    protected void onPause()
    {
        // Null when the layout has no offline button container.
        if (mOfflineModeController != null)
        {
            mOfflineModeController.onPause();
        }
        super.onPause();
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        OptionsMenuHelper.inflateMenu(getMenuInflater(), menu, getResources(), OptionsMenuHelper.MenuType.General);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Whether the menu is shown is left entirely to the offline mode controller's result.
        return OfflineModeController.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item checks below run only if the offline mode controller did not consume the item.
        boolean ret = OfflineModeController.onOptionsItemSelected(item); // let the offline mode controller handle the item first

        if (!ret) {
            // The guide and favorites items start a new screen and finish this one, while the
            // about and rate items leave this activity open.
            if (item.getItemId() == R.id.Menu_My_Guides_Item)
            {
                Intent myGuidesIntent = ActivityHelper.createMyGuidesIntent(this);
                startActivity(myGuidesIntent);
                finish();
                ret = true;
            }
           
            if (item.getItemId() == R.id.Menu_All_Guides_Item)
            {
                Intent myGuidesIntent = ActivityHelper.createAllGuidesIntent(this);
                startActivity(myGuidesIntent);
                finish();
                ret = true;
            }
         

            if (item.getItemId() == R.id.Menu_FavoritesItem)
            {
                Intent myGuidesIntent = ActivityHelper.createFavoritesIntent(this);
                startActivity(myGuidesIntent);
                finish();
                ret = true;
            }
            
            if (item.getItemId() == R.id.Menu_AboutItem)
            {
                Intent webView = ActivityHelper.createAboutUsIntent(this);
                startActivity(webView);
                ret = true;
            }
            if (item.getItemId() == (R.id.Menu_RateMeItem))
            {
                AppPrompter appPrompter = new AppPrompter(getActivity());
                appPrompter.handleGeneralRateDialog();
                ret = true;
            }
            
        }

        
        // Items nobody here handled fall through to the platform.
        if (!ret)
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * A null button is ignored, so layouts without the navigation bar need no check.
     */
    protected void setNavbarIconSelected(View button, boolean selected)
    {
    	if (button != null)
    {
    	if (selected)
    	{
    		button.setBackgroundResource(R.drawable.tab_selected);	
    	}
    	else
    	{
    		button.setBackgroundResource(R.drawable.tab_unselected);	
    		}
    	}
    }
    
    public void overrideFonts(final Context context, final View v)
    {
        // The typeface is loaded from the assets folder fonts/ plus the custom font name, once for
        // every view the recursion visits.
        Typeface customTypeface = Typeface.createFromAsset(getApplicationContext().getResources().getAssets(), "fonts/" + getString(R.string.custom_font_name));
        try
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                // Walks the view tree depth first, so every descendant leaf gets the custom
                // typeface.
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            }
            else if (v instanceof TextView)
            {
                ((TextView) v).setTypeface(customTypeface);
            }
            else if (v instanceof Button)
            {
                ((Button) v).setTypeface(customTypeface);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_WAIT:
                // Built and shown at once as an indeterminate progress dialog; whether back can
                // cancel it is left to isDialogWaitCancelable.
                dialog = ProgressDialog.show(this, getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), true);
                dialog.setCancelable(isDialogWaitCancelable());
                break;
        }
        // The cancel listener comes from getDialogCancelListener, which is null by default, so by
        // default cancelling runs no callback.
        dialog.setOnCancelListener(getDialogCancelListener());
        mWaitingDialog = dialog;
        return dialog;
    }

    @Override
    public AlertDialog showInfo(String text)
    {
        String infoHeadline = getResources().getString(R.string.common_info);
        // The dialog is returned so callers can chain work to its dismissal, as the API listener
        // does to call doOnDone after the user closes the message.
        return ViewHelper.showInfo(infoHeadline, text, this);
    }

    @Override
    public void showFatal(String text, int resourceId)
    {
        String errorHeadline = getString(R.string.common_error);
        // A null text falls back to the string resource; dismissing the dialog in any way finishes
        // the activity.
        AlertDialog dialog = ViewHelper.showError(errorHeadline, text == null ? getString(resourceId) : text,  this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });
    }

    @Override
    public AlertDialog showError(String text)
    {
        // Stays null if building the dialog fails, so callers have to handle a null result.
        AlertDialog dialog = null;

        try
        {
            String errorHeadline = getResources().getString(R.string.common_error);
            dialog = ViewHelper.showError(errorHeadline, text,  this);
        }
        catch (Exception e)
        {
            Log.e("garsavex", "could not show error message", e);
        }

        return dialog;
    }

    public AlertDialog showError(String title, String text)
    {
        AlertDialog dialog = null;

        try
        {
            dialog = ViewHelper.showError(title, text,  this);
        }
        catch (Exception e)
        {
            Log.e("garsavex", "could not show error message", e);
        }

        return dialog;
    }

    @Override
    public AlertDialog showQuestion(String text, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener buttonListener)
    {
        // The title is always the info dialog title; the caller supplies the text, button labels
        // and click listener.
        return ViewHelper.showQuestion(getResources().getString(R.string.dialog_info_title), text, positiveButtonText, negativeButtonText, buttonListener, this);
    }
    
    public AlertDialog promptUser(String title, View editTextView, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener buttonListener)
    {
        return ViewHelper.promptUser(this, title, editTextView, positiveText,  negativeText,  neutralText,  buttonListener);
    }

    protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener)
    {
        // Returns the id that the network manager gives the request, and creates that manager on
        // first use.
        return getNetworkManager().executeAsync(request, listener);
    }

    public NetworkManager getNetworkManager()
    {
        if (null == mNetworkManager)
        {
            mNetworkManager = NetworkManager.getInstance(getApplicationContext());
        }
        return mNetworkManager;
    }

    public PhotoManager getPhotoManager()
    {
        if (null == mPhotoManager)
        {
            mPhotoManager = PhotoManager.getInstance();
        }
        return mPhotoManager;
    }

    public DatabaseManager getDatabaseManager()
    {
        if (null == mDatabaseManager)
        {
            try
            {
                // The same connection step as in onCreate; on failure this returns null and the
                // next call tries again.
                mDatabaseManager = DatabaseManager.connectedInstance(getApplicationContext(), null);
            }
            catch (DatabaseManagerException e)
            {
                Log.e("garsavex", "could not connect to datastore", e);
            }
        }
        return mDatabaseManager;
    }

    @Override
    public Language getLanguage()
    {
        if (null == mLanguage)
        {
            // Derived from the resources once and cached for the life of this activity.
            mLanguage = ActivityHelper.getLanguage(getResources());
        }
        return mLanguage;
    }

    protected abstract Fragment[] createFragments();

    protected boolean isDialogWaitCancelable()
    {
        // By default the waiting dialog can be cancelled with back.
        return true;
    }

    protected DialogInterface.OnCancelListener getDialogCancelListener()
    {
        return null;
    }
    
    /**
     * Swallows every exception: dismissDialog throws when the id was never shown through
     * showDialog, so listeners can call this whatever state the dialog is in.
     */
    @Override
    public void safeDismissDialog(int dialogId)
    {
        //FIXME: me doesn't like try catches
        try
        {
            dismissDialog(dialogId);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus)
    {
        // Each AbstractFragment receives the old and new status, in array order.
        for (Fragment fragment : mFragments)
        {
            if (fragment instanceof AbstractFragment)
            {
                ((AbstractFragment) fragment).onNetworkStatusChanged(oldStatus, newStatus);
            }
        }
    }

 /**
  * Hide outs the touch keyboard and removes the focus
  * of the currently focused view.
  * @param hasFocus Optional to get the currently focused view to hide
  * the touch keyboard. if this parameter is not set the `getCurrentFocus` method
  * is used to get the currently focused view.
  */
    public void hideSoftTouchKeyboard(View hasFocus)
    {
        // Any exception is ignored, so when nothing has focus and no view is passed, this does
        // nothing.
        try
        {
            //get the currently active view
            if (null == hasFocus)
            {
                hasFocus = getCurrentFocus();
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown forcibly.
            imm.hideSoftInputFromWindow(hasFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // also clear its focus
            hasFocus.clearFocus();
            // move the focus to the dummy view, if there is one
            View dummy = findViewById(R.id.AbstractActivity__DummyFocus);
            // The dummy view is optional; if the layout has one, it takes the focus that was just
            // cleared.
            if (null != dummy)
            {
                dummy.requestFocus();
            }

        }
        catch (Exception e)
        {
            // being ignored
        }
    }

    /**
     * Shows the touch keyboard and focuses the
     * given view.
     * @param focusMe the view to focus
     */
    public void showSoftTouchKeyboard(View focusMe)
    {
        try
        {
            // If nothing has focus, getCurrentFocus returns null and the resulting exception is
            // caught before focusMe is focused, so the keyboard is not shown.
            View lostFocus = getCurrentFocus();
            lostFocus.clearFocus();

            // to focus the pressed view
            focusMe.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            imm.showSoftInput(focusMe, InputMethodManager.SHOW_IMPLICIT);

        }
        catch (Exception e)
        {
            // being ignored
        }
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    // Bridges IActivity's findViewById to the platform's generic one.
    @Override
    public View findViewById(int id)
    {
        return super.findViewById(id);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("garsavex", "DDEBUG AbstractFragmentActivity: onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

 	    // The platform handles the result first; then every AbstractFragment receives it, whatever
 	    // its request code.
 	    super.onActivityResult(requestCode, resultCode, data);

        for (Fragment fragment : mFragments)
        {
            if (fragment instanceof AbstractFragment)
            {
                Log.v("garsavex", "DDEBUG calling onActivityResult on "+fragment);
                ((AbstractFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }
     }

}
