package com.garsavex.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.RedoRunnable;
import com.garsavex.database.DatabaseManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.OfflineModeController;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;

import java.util.HashMap;

/**
 * Base class for fragments with the common navigation and title bar.
 */
public abstract class AbstractFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener, IActivity {
    private Dialog mWaitingDialog;
	protected LinearLayout mDialogView;
	protected View mContentView = null;

	// The layout of the navigation bar at the bottom changes depending on the
	// required navigation in that activity.
    private View mNavbarHomeButton = null;
    private View mNavbarAllGuidesButton = null;
    private View mNavbarLoginButton = null;
    private View mNavbarDayPlannerButton = null;
	
	
	private View mNavbarFavouritePlacesButton = null;
	
    private TitleBarDecoration mNavigationbarItem = null;
    private ViewGroup mTitleBar = null;
    private ViewGroup mNavigationBar = null;
    private ViewGroup mNavigationbarButtonContainer = null;
    private ViewGroup mLowerExtraContainer = null;
    private ViewGroup mContentContainer = null;

    // Custom font applied to all inflated text views, if configured
    private Typeface mCustomTypeface = null;
	
    // Flag to avoid double alerts for offline mode
	private boolean isOfflineDialogShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Non-conditional log notice about onCreateView()
        Log.d("garsavex", "onCreateView called for " + getClass().getName());

        // Load the custom typeface
        String customFontName = getString(R.string.custom_font_name);
        if (customFontName != null && !"".equals(customFontName)) {
            // Loaded before the layout is inflated below, because inflate() applies the font only
            // when mCustomTypeface is already set. An empty resource value means no custom font.
            mCustomTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/" + customFontName);
        }

        // Inflate the generic layout (common navigation and title bar)
        mContentView = inflate(getLayoutInflater(), getContentViewResourceId(), null);

        // Determine Layout properties
        Bundle extras = getArguments();
        boolean hideNavBar = false;
        if (extras != null) {
            hideNavBar = extras.getBoolean("AbstractActivityKey_NavigationBarVisibility", false);
        }

        // Adjust the layout of the navigation bar and title bar
        hideNavigationBar(hideNavBar);
        // Must run before the button wiring below. The button getters return the fields this call
        // fills in, and those stay null until it has run.
        initNavigationBar();
        // With the navigation bar hidden, the title bar keeps its state from the layout.
        if (!hideNavBar) {
            clearTitleBarContent();
        }

        // And hook us into those params
        View homeButton = getHomeButton();
        if (homeButton != null) {
            homeButton.setClickable(true);
            homeButton.setOnClickListener(this);
        }

        View dayPlannerButton = getDayPlannerButton();
        if (null != dayPlannerButton) {
            dayPlannerButton.setClickable(true);
            dayPlannerButton.setOnClickListener(this);
        }

        View loginButton = getLoginButton();
        if (null != loginButton) {
            loginButton.setClickable(true);
            loginButton.setOnClickListener(this);
        }

        View allGuidesButton = getAllGuidesButton();
        if (null != allGuidesButton) {
            allGuidesButton.setClickable(true);
            allGuidesButton.setOnClickListener(this);
        }

        View navbarLeft = mContentView.findViewById(R.id.NavigationBar_LeftContainer);
        if (navbarLeft != null) {
            navbarLeft.setClickable(true);
            navbarLeft.setOnClickListener(this);
        }
        
        View favouritePlacesButton = getFavouritePlacesButton();
        if (null != favouritePlacesButton) {
            favouritePlacesButton.setClickable(true);
            favouritePlacesButton.setOnClickListener(this);
        }

        // On default the upper and lower extra containers are hidden
        hideLowerExtraContainer(true);
        hideUpperExtraContainer(true);

        return mContentView;
    }

    /**
     * Inflates a layout and applies the custom font to all of its text views, if one is set.
     */
    public View inflate(LayoutInflater layoutInflater, int resource, ViewGroup viewGroup) {
        // Inflate the LayoutView
        View view = layoutInflater.inflate(resource, viewGroup);
        // Override only if a custom font was loaded
        if (mCustomTypeface != null) {
            // Now override the Typeface of all children views
            overrideFonts(getActivity(), view);
        }
        // With a non-null viewGroup the inflater attaches the layout and returns viewGroup itself.
        // In that case the whole group gets the font and the group is returned.
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every cached view is cleared together with the view hierarchy. The lazy getters look a
        // view up only while their field is null. Clearing them makes the next onCreateView
        // resolve views against the new hierarchy instead of the destroyed one. The title bar
        // decoration is dropped too, so its texts do not survive a view rebuild.
        mContentView = null;
        mNavbarHomeButton = null;
        mNavbarDayPlannerButton = null;
        mNavbarAllGuidesButton = null;
        mNavbarLoginButton = null;
        mNavigationbarItem = null;
        mNavbarFavouritePlacesButton = null;
        mTitleBar = null;
        mNavigationBar = null;
        mNavigationbarButtonContainer = null;
        mLowerExtraContainer = null;
        mContentContainer = null;
    }

    /**
     * Override this method to handle new arguments received while the
     * fragment is running. The default implementation does nothing.
     * 
     * @param arguments
     *            The new arguments received
     */
    public void onNewIntent(Bundle arguments) {
        // Do nothing here to stay alive

    }

    /**
     * Override this method to do nothing. We don't want a search popup from the
     * Android host system
     */
    public boolean onSearchRequested() {
        // Do nothing
        return false;
    }

    /**
     * Notification to change the contents of the options menu.
     * Standard implementation adds the menu entry for online / offline switch.
     * If overriding this method, make sure to call to this parent method.
     * 
     * @param menu
     *            The menu that is about to be shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delegate menu entry management to offline controller
        OfflineModeController.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Does the offline controller handle this selection?
        boolean ret = OfflineModeController.onOptionsItemSelected(item);

        // No: Forward to default behavior
        if (!ret) {
            // Items the offline controller does not consume fall through to the default handling.
            ret = super.onOptionsItemSelected(item);
        }

        // Done
        return ret;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled. The finished activity must put a
        // RedoRunnable under "ResultCallable", which is then run against this fragment. Every
        // result still reaches the superclass.
        if (Garsavex.REQUEST_CODE_LOGIN_RUNNABLE == requestCode && resultCode == Activity.RESULT_OK) {
            // Run the callable handed back by the finished activity
            RedoRunnable runnable = (RedoRunnable) data.getSerializableExtra("ResultCallable");
            if (runnable != null) {
                runnable.run(this);
            }
        }
        //Delegate the process to the super class
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showOfflineAlert() {

        // Skips the default message while an earlier offline alert is still marked as shown. The
        // flag is reset from the dialog's button handler or when the dialog is cancelled.
        if (!isOfflineDialogShown) {
            // Show default
            showOfflineAlert(getString(R.string.offline_add_guide_unavailable));
        }
    }

    /**
     * Shows the alert every time and marks it as shown. Only the no-argument overload checks the
     * flag.
     */
    public void showOfflineAlert(String customMessage) {

        String title = getString(R.string.dialog_info_title);
        String buttonOKText = getString(R.string.dialog_ok);

        int dialogIconId = android.R.drawable.ic_dialog_info;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    //Just cancel
                    dialog.dismiss();
                    isOfflineDialogShown = false;
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                	
            		// Do we support offline mode?
            		if(getResources().getBoolean( R.bool.offline_mode_allowed ))
            		{
                        NetworkManager networkManager = getNetworkManager();
	
                        // Going online needs an active connection. With none, the alert closes and
                        // an error is shown instead. The flag is reset first so a later alert is
                        // not suppressed.
                        if (!networkManager.isActiveNetworkConnected()) {
                            // No internet connection at all, so going online is not possible
                        	isOfflineDialogShown = false;                            
                            dialog.dismiss();
                            
                            showError(getString( R.string.offline_connection_none ));
                            return;//Jump out
                        }
                        else{
                           // Toggle network manager Online <--> Offline
                           NetworkManager.getInstance(getActivity()).toggleStatus(getActivity())  ;
                           // Done
                        }
            		}
                    // Done
                    dialog.dismiss();
                    isOfflineDialogShown = false;
                }
            }
        };

        AlertDialog alert;
		// With offline mode disabled, the alert shows the generic network error and ignores
		// customMessage. Its positive button only dismisses, because the listener checks the same
		// resource before toggling.
		if(!getResources().getBoolean( R.bool.offline_mode_allowed ))
		{
			// No offline mode allowed. Just display default error as info
			alert = ViewHelper.prepareCommonDialog(getActivity(), buttonOKText, null, null, listener, dialogIconId, title,
					getString( R.string.common_network_error ));
		}
		else
		{
			// Allow offline mode as on/off switch
			alert = ViewHelper.prepareCommonDialog(getActivity(), getString(R.string.offline_menu_item_go_online), buttonOKText, null,
					listener, dialogIconId, title, customMessage);
		}
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isOfflineDialogShown = false;
            }
        });
        isOfflineDialogShown = true;
        ViewHelper.setDialogContentView(alert);

    }



    public TitleBarDecoration getNavigationbarItem() {
        // Created on first use and reused until onDestroyView drops it.
        if (mNavigationbarItem == null) {
            mNavigationbarItem = new TitleBarDecoration();
        }
        return mNavigationbarItem;
    }

    protected TextView getUpperTitleBarTextView() {
        TextView ret = (TextView) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_UpperTextView);
        return ret;
    }

    protected TextView getLowerTitleBarTextView() {
        TextView ret = (TextView) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_LowerTextView);
        return ret;
    }

    protected void decorateTitleBar(TitleBarDecoration item) {
        // Get the title bar
        ViewGroup v = getTitleBar();
        if (v != null) {
            String upperText = null;
            String lowerText = null;

            // Default behavior is to show the text items

            if (item != null) {
                upperText = item.getUpperText();
                lowerText = item.getLowerText();
            }

            // With use_custom_navigation_bob set, the title bar stays visible even when both texts
            // are empty. Otherwise two empty texts hide it. A null item counts as empty.
            if ((lowerText == null || lowerText.length() == 0) && (upperText == null || upperText.length() == 0) && !getResources().getBoolean(R.bool.use_custom_navigation_bob) ) {
                // No content, hide the title bar
                hideTitleBar(true);
            } else {
                hideTitleBar(false);
            }

            // Configure upper text view
            if (upperText != null && upperText.length() != 0) {
                getUpperTitleBarTextView().setText(upperText);
                getUpperTitleBarTextView().setVisibility(View.VISIBLE);
            } else {
                getUpperTitleBarTextView().setVisibility(View.GONE);
            }

            // Configure lower text view
            if (lowerText != null && lowerText.length() != 0) {
                getLowerTitleBarTextView().setText(lowerText);
                getLowerTitleBarTextView().setVisibility(View.VISIBLE);
            } else {
                getLowerTitleBarTextView().setVisibility(View.GONE);
            }


        }
    }

    protected Button getTitleBarButton() {
        return (Button) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_Button);
    }
    
    protected LinearLayout getNavigationbarButtonContainer(){
    	return (LinearLayout)mContentView.findViewById(R.id.NavigationbarButtonContainer);
    }

    protected void clearTitleBarContent() {
        // The cached decoration is changed in place, so texts set on it earlier are lost as well.
        TitleBarDecoration item = getNavigationbarItem();
        item.setLowerText(null);
        item.setUpperText(null);

        decorateTitleBar(item);
    }

    protected ViewGroup getUpperExtraContainer() {
        // Cached after the first lookup and cleared in onDestroyView. Returns null when the layout
        // from getContentViewResourceId() has no such container, and callers here check for that.
        if (mNavigationbarButtonContainer == null) {
            mNavigationbarButtonContainer = (ViewGroup) mContentView
                    .findViewById(R.id.AbstractActivity__UpperExtraContainer);
        }

        return mNavigationbarButtonContainer;
    }

    protected ViewGroup getLowerExtraContainer() throws NullPointerException {
        if (mLowerExtraContainer == null) {
            mLowerExtraContainer = (ViewGroup) mContentView
                    .findViewById(R.id.AbstractActivity__LowerExtraContentContainer);
        }

        return mLowerExtraContainer;
    }

    protected void hideUpperExtraContainer(boolean hide) {
        int visibility = View.GONE;

        if (!hide) {
            visibility = View.VISIBLE;
        }

        View upperContainer = getUpperExtraContainer();
        if (upperContainer != null) {
            upperContainer.setVisibility(visibility);
        }
    }

    protected void hideLowerExtraContainer(boolean hide) {
        int visibility = View.GONE;

        if (!hide) {
            visibility = View.VISIBLE;
        }

        // The lookup throws NullPointerException while no content view exists. That exception is
        // printed instead of propagated.
        try {
	        View lowerContainer = getLowerExtraContainer();
	
	        if (lowerContainer != null) {
	            lowerContainer.setVisibility(visibility);
	        }
        } catch (NullPointerException e){
        	// if the view was not initialized yet, we catch it
        	e.printStackTrace();
        }
    }
    
    protected <U extends AbstractListAdapter<T>, T>  U prepareListAdapter(Class<U> type){      
        U retVal = null;
        try{
           // type needs an accessible no-argument constructor. On failure null is returned with
           // nothing configured, so callers must check the result.
           retVal = type.newInstance();
        }
        catch(Exception e) {
        	Log.e("garsavex", "could not create adapter", e);
        	return retVal;
        }
        
        retVal.setLayoutInflater(getActivity().getLayoutInflater());
        // Needs an attached activity. The adapter receives the application context rather than the
        // activity.
        retVal.setContext(getActivity().getApplicationContext(), this);
        
        // Only adapters that implement PhotoManagerUser receive the host's photo manager.
        if (retVal instanceof PhotoManagerUser) {
			((PhotoManagerUser)retVal).setPhotoManager(getPhotoManager());
		}
       
        return retVal;
    }

    /**
     * Hides the soft touch keyboard no matter to which control it belongs.
     * 
     * @param focusView A view which has a window token. Used to access the InputMethodManager 
     */
    public void hideSoftTouchKeyboard(View focusView) {
        // Get input manger
       ((AbstractFragmentActivity)getActivity()).hideSoftTouchKeyboard(focusView);
    }

    public void showSoftTouchKeyboard(View requestsFocus) {

       ((AbstractFragmentActivity)getActivity()).showSoftTouchKeyboard(requestsFocus);
    }

    protected ViewGroup getContentContainer() {
        if (mContentContainer == null) {
            mContentContainer = (ViewGroup) mContentView.findViewById(R.id.AbstractActivity__ContentContainer);

        }

        return mContentContainer;
    }

    /**
     * Sets the background of a provided button to indicate selection
     * @param button the button
     * @param selected if the button should be displayed as selected(true)/ unselected(false)
     */
    protected void setNavbarIconSelected(View button, boolean selected){
    	if(button != null){
    		if (selected)
    			button.setBackgroundResource(R.drawable.tab_selected);
    		else
        	 button.setBackgroundResource(R.drawable.tab_unselected);
    	 }
    }
    
    protected ViewGroup getNavigationBar() {
        if (mNavigationBar == null) {
            mNavigationBar = (ViewGroup) mContentView.findViewById(R.id.AbstractActivity__NavigationBar);
        }

        return mNavigationBar;
    }

    protected ViewGroup getTitleBar() {
        if (mTitleBar == null) {
            mTitleBar = (ViewGroup) mContentView.findViewById(R.id.AbstractActivity__TitleBar);
        }
        return mTitleBar;
    }

    protected void hideNavigationBar(boolean hide) {
        int visibility = View.VISIBLE;

        if (hide) {
            visibility = View.GONE;
        }

        View navigationBar = getNavigationBar();

        if (navigationBar != null) {
            navigationBar.setVisibility(visibility);
        }
    }

    protected void hideTitleBar(boolean hide) {

        View titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called initially by onCreateView()
     */
    private void initNavigationBar() {
        View navigationBar = getNavigationBar();
        if (navigationBar != null) {
            // Decorate parts of the navigation bar.
            mNavbarDayPlannerButton = decorateNavigationButton(navigationBar
                    .findViewById(R.id.NavigationBar__DayPlannerButtonContainer), R.string.tabbar_name_day_planner,
                    R.drawable.tabbar_icon_day_planner, View.VISIBLE);

        	if(getResources().getBoolean( R.bool.use_custom_navigation_bob ))
        	{
	        	   mNavbarLoginButton = decorateNavigationButton(navigationBar
	        			   .findViewById(R.id.NavigationBar__LoginButtonContainer), R.string.login,
	        			   R.drawable.tabbar_icon_login, View.VISIBLE);
	        	   
	        	   mNavbarAllGuidesButton = decorateNavigationButton(navigationBar
			                    .findViewById(R.id.NavigationBar__AllGuidesButtonContainer), R.string.tabbar_name_allguides,
			                    R.drawable.tabbar_icon_allguides, View.VISIBLE);
			
	
			           mNavbarFavouritePlacesButton = decorateNavigationButton(navigationBar
			        	        .findViewById(R.id.NavigationBar__FavouritePlacesButtonContainer), R.string.tabbar_name_favourite_places,
			        	        R.drawable.tabbar_icon_myguides, View.VISIBLE);
	        	   
	        	   // In this layout the home button is decorated but hidden. Because the field is
	        	   // set, onCreateView still wires it for clicks.
	        	   mNavbarHomeButton = decorateNavigationButton(navigationBar
	        			   .findViewById(R.id.NavigationBar__HomeButtonContainer), R.string.tabbar_name_myguides,
	        			   R.drawable.tabbar_icon_myguides, View.GONE);
        	}
        	else
        	{
                // Without the custom navigation, only the day planner and home buttons are set.
                // The login, all-guides and favourite-places fields stay null, so onCreateView
                // skips wiring them.
                mNavbarHomeButton = decorateNavigationButton(navigationBar
                        .findViewById(R.id.NavigationBar__HomeButtonContainer), R.string.tabbar_name_myguides,
                        R.drawable.tabbar_icon_myguides, View.VISIBLE);
        	}

        }
    }

    /**
     * Decorates a navigation bar icon
     * 
     * @param container the button container view
     * @param nameResource string resource of the button text
     * @param imgResource drawable resource of the button icon
     * @param visibility visibility of the whole container
     * @return the decorated container
     */
    private View decorateNavigationButton(View container, int nameResource, int imgResource, int visibility) {
        // Get the icon image
        ImageView btn = (ImageView) container.findViewById(R.id.TabBar_tab__icon);

        // Decorate icon image
        btn.setImageResource(imgResource);
        // Icon and label are not clickable, so a tap falls through to the container. The
        // container's id is what onClick(View) dispatches on.
        btn.setClickable(false);

        // get the text part
        TextView text = (TextView) container.findViewById(R.id.TabBar_tab__text);
        text.setText(nameResource);
        text.setClickable(false);
        container.setVisibility(visibility);// set visibility of the whole container view

        return container;
    }

    /**
     * Use this method to override all TextView and Button objects in the view, to change the app wide font.
     * Each View inside 'newView' that is of type TextView or Button will have the font overwritten.
     *
     * @param context
     * @param newView
     */
    public void overrideFonts(final Context context, final View newView) {
        // Only leaf TextViews get the typeface; ViewGroups are only recursed into. Buttons are
        // TextView subclasses, so the TextView branch covers them. An exception is caught in the
        // call where it happens, so one failing child does not stop its siblings.
        try {
            // Recurse into ViewGroups, all other Views are handled directly
            if (newView instanceof ViewGroup) {

                // Make a copy
                final ViewGroup viewGroup = (ViewGroup) newView;

                // Pass through all children
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    // Get child
                    final View child = viewGroup.getChildAt(i);

                    // recursive call
                    overrideFonts(context, child);
                }

                // Override the font of the children Button and TextView
            } else if (newView instanceof TextView) {
                ((TextView) newView).setTypeface(mCustomTypeface);

            } else if (newView instanceof Button) {
                ((Button) newView).setTypeface(mCustomTypeface);
            }

        } catch (Exception e) {
            // Ignore
        }

    }
    

    
    protected void setNavBarButtonVisibility(int id, int visibility){
    	View btn = getNavigationBar().findViewById(id);
    	// The id must exist inside the navigation bar, or findViewById returns null here.
    	btn.setVisibility(visibility);
    }
    
    protected void hideDayPlannerButton(boolean hide) {
    	int visibility = View.GONE;

        if (!hide) {
            visibility = View.VISIBLE;
        }
        
        setNavBarButtonVisibility(R.id.NavigationBar__DayPlannerButtonContainer, visibility);
    }
    
    protected void hideHomeButton(boolean hide) {
        int visibility = View.GONE;

        if (!hide) {
            visibility = View.VISIBLE;
        }

        setNavBarButtonVisibility(R.id.NavigationBar__HomeButtonContainer, visibility);
        
    }
    
    protected void hideFavouritePlacesButton(boolean hide) {
    	int visibility = View.GONE;

        if (!hide) {
            visibility = View.VISIBLE;
        } 

        setNavBarButtonVisibility(R.id.NavigationBar__FavouritePlacesButtonContainer, visibility);
    }
    
   
    
    /**
     * Replaces the content of the content container with the given view.
     * If the view is null, the container is just cleared.
     * 
     * @param aView
     *            The view to set
     */
    protected void setMainContentView(View aView) {
        // Remove all views within the content container
    	getContentContainer().removeAllViews();
    	getContentContainer().removeAllViewsInLayout();
    	
    	// A null view leaves the container empty.
    	if( aView != null )
        {
    		getContentContainer().addView(aView);
        }
    }

    /**
     * Inflates the given layout and sets it as content of the content container.
     * 
     * @param resId
     *            The resource ID of the layout to set.
     */
    protected void setMainContentView(int resId) {

        View aView = inflate(getActivity().getLayoutInflater(), resId, null);

        setMainContentView(aView);
    }

    protected View getHomeButton() {
        return mNavbarHomeButton;
    }

    protected View getLoginButton() {
        return mNavbarLoginButton;
    }

    protected View getAllGuidesButton() {
        return mNavbarAllGuidesButton;
    }

    protected View getDayPlannerButton() {
        return mNavbarDayPlannerButton;
    }

    protected View getFavouritePlacesButton(){
    	return mNavbarFavouritePlacesButton;
    }
    
    protected int getContentViewResourceId() {
        // Default layout
        return R.layout.common_abstract_layout;
    }

    @Override
    public final AlertDialog showInfo(String text) {
        return ((AbstractFragmentActivity)getActivity()).showInfo(text);
    }

    @Override
    public final void showFatal(String text, int resourceId) {
    	((AbstractFragmentActivity)getActivity()).showFatal(text, resourceId);
    }

    @Override
    public final AlertDialog showError(String text) {
        return ((AbstractFragmentActivity)getActivity()).showError(text);
    }

    public final AlertDialog showError(String title, String text) { return ((AbstractFragmentActivity)getActivity()).showError(title, text); }

    public final AlertDialog showQuestion(String text, String positiveButtonText, String negativeButtonText) {
        return ((AbstractFragmentActivity)getActivity()).showQuestion(text, positiveButtonText, negativeButtonText, this);
    }

    /**
     * Creates a dialog, containing the dialog layout and a custom text.
     * 
     * @param text
     *            This represents the content text the dialog. Must not be null.
     * @param positiveButtonText
     *            This represents the text of the positive button of this
     *            dialog.
     * @param negativeButtonText
     *            This represents the text of the negative button of this
     *            dialog.
     * @param buttonListener
     *            This represents the dialog button click listener for this
     *            dialog.
     * 
     * @return The created dialog
     */
    @Override
    public final AlertDialog showQuestion(String text, String positiveButtonText, String negativeButtonText,
            DialogInterface.OnClickListener buttonListener) {
        return ((AbstractFragmentActivity)getActivity()).showQuestion(text, positiveButtonText, negativeButtonText, buttonListener);
    }

    

    /**
     * Shows an input dialog to the user, to ask for a string.
     * 
     * @param title
     *            The title of that prompt
     * @param editTextView
     *            The input view of that prompt
     * @param positiveText
     *            The text for the positive button.
     * @param negativeText
     *            The text for the negative button.
     * @param neutralText
     *            The text for the neutral button.
     * @param buttonListener The listener, which is called when the user has responded to the prompt.
     *            If it is null, this fragment will get informed instead
     * @return The AlertDialog shown
     */
    public final AlertDialog promptUser(String title, View editTextView, String positiveText, String negativeText,String neutralText,
            DialogInterface.OnClickListener buttonListener) {
    	// Without a listener, clicks go to this fragment's onClick(DialogInterface, int), which
    	// does nothing by default.
    	DialogInterface.OnClickListener listener=buttonListener;
    	if(null==listener){
    		listener=this;
    	}
    	return ((AbstractFragmentActivity)getActivity()).promptUser(title,editTextView, positiveText, negativeText, neutralText,  listener);
        
    }
    
    /** {@inheritDoc} */
    @Override
    public final void showDialog(int dialogId) {
    	getActivity().showDialog(dialogId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Default implementation does nothing
    }

    private void gotoMainActivity(String selectedTabIndex,HashMap<String, Object> additionalInformations) {
        Intent gotoHomeScreenIntent = new Intent();
        gotoHomeScreenIntent.setClass(getActivity(), MainActivity.class);
        gotoHomeScreenIntent.putExtra("AbstractTabActivityKey_SelectedTabIndex", selectedTabIndex);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity. It removes the activities above
        // it and passes the tab index to its onNewIntent instead of creating a new instance. The
        // host activity is then finished as well.
        gotoHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(gotoHomeScreenIntent);
        finish();
    }

    private void dayPlannerTabClicked() {
        // When the day planner is active, the host is finished instead of starting another day
        // planner activity.
        if (DataController.getInstance().getDayPlannerManager(getActivity()).isActive()) {
            finish();
        } else {
            Intent intent = ActivityHelper.createDayPlannerDayActivityIntent(getActivity(), DataController
                    .getInstance().getCurrentGuide(), null);
            startActivity(intent);
        }
    }

    /**
     * Calls the home screen.
     * 
     */
    protected void gotoHomeScreen() {
    	
    	gotoMainActivity("MyGuides", null);
    }

    protected void loginTabClicked() {
    	gotoMainActivity("Login", null);
    }

    protected void allGuidesTabClicked() {
        gotoMainActivity("SearchGuides", null);
    }

    private void favouritePlacesTabClicked() {
        gotoMainActivity("FavouritePlaces", null);
    }

    /**
     * Calls the home screen.
     * 
     */
    protected void gotoHomeScreenAndSelectPreviousIndex() {
    	gotoMainActivity("MyGuides", null);
    }

    /**
     * Calls the search screen.
     * 
     */
    protected void gotoSearchScreen() {
    	gotoMainActivity("SearchGuides", null);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
    	Log.v("garsavex", "DDEBUG onClick AbstractFragment");
      // Ids are those of the containers wired in onCreateView. Clicks from any other view are
      // ignored.
      if (v.getId() == R.id.NavigationBar__HomeButtonContainer) {
            gotoHomeScreen();
        } else if (v.getId() == R.id.NavigationBar__DayPlannerButtonContainer) {
            dayPlannerTabClicked();
        } else if (v.getId() == R.id.NavigationBar_LeftContainer) {
             // The result is ignored. The default onBackPressed() does nothing and returns false.
             onBackPressed();
        } else if (v.getId() == R.id.NavigationBar__LoginButtonContainer) {
            loginTabClicked();
        } else if (v.getId() == R.id.NavigationBar__AllGuidesButtonContainer) {
            allGuidesTabClicked();
        } else if (v.getId() == R.id.NavigationBar__FavouritePlacesButtonContainer){
            favouritePlacesTabClicked();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Default implementation does nothing
    }

    /**
     * Executes an asynchronous request
     * 
     * @param request
     *            The non-null request to execute.
     * @param listener
     *            A non-null listener to inform
     */
    protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener) {
        return getNetworkManager().executeAsync(request, listener);
    }

    /**
     * Primary framework access point to the network stack.
     * 
     * @return A NetworkManager instance, may not be {@code null}
     */
    protected final NetworkManager getNetworkManager() {
        // The host must be an attached AbstractFragmentActivity, or this cast or call throws. The
        // same holds for every method here that casts getActivity().
        return ((AbstractFragmentActivity) getActivity()).getNetworkManager();
    }
    
    /**
     * PhotoManager for this activity.
     * @return Non-null manager to ask for photos.
     */
    protected final PhotoManager getPhotoManager(){
        return ((AbstractFragmentActivity) getActivity()).getPhotoManager();
    }

    protected final DatabaseManager getDatabaseManager(){
        return ((AbstractFragmentActivity) getActivity()).getDatabaseManager();
    }

    /** {@inheritDoc} */
    @Override
    public final Language getLanguage(){
        return ((AbstractFragmentActivity) getActivity()).getLanguage();
    }

    /**
     * Is the wait dialog cancelable? Overwrite to restrict ...
     * 
     * @return True, if the dialog can be canceled manually, False otherwise.
     */
    protected boolean isDialogWaitCancelable() {
        return true;
    }

    /**
     * Returns the facility to react to cancelation events of the waiting
     * dialog.
     * 
     * @return The listener to notify, or null.
     */
    protected DialogInterface.OnCancelListener getDialogCancelListener() {
        return null;
    }

    @Override
    public final void safeDismissDialog(int dialogResourceElement) {
        // Dismissing a dialog the activity never showed throws. That and any other failure are
        // ignored.
        try {
        	((AbstractFragmentActivity) getActivity()).dismissDialog(dialogResourceElement);
        } catch (Exception e) {
            // Ignore silently
        }
    }

	@Override
	public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        // Default behavior: Do nothing.
    }

    // Used to provide runOnUiThread
    // as a base method to fragment support:
    @Override
    public final void runOnUiThread(Runnable cb) {
        // While detached, the callback is dropped, not queued.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(cb);
        }
    }

    // Used to provide context
    // as a base method to fragment support:
    @Override
    public final Context getApplicationContext() {
        Activity activity = getActivity();
        // Null while the fragment is detached.
        return (activity != null) ? activity.getApplicationContext() : null;
    }


    //Used to provide shared preferences
    public final SharedPreferences getSharedPreferences( String name,
                                                   int mode)
    {
        Activity activity = getActivity();
        return (activity != null) ? activity.getSharedPreferences(name, Context.MODE_PRIVATE) : null;
    }

    public boolean onBackPressed(){
    	return false;
    };
    
    // Used to provide layout inflater
    // as a base method to fragment support:
    protected final LayoutInflater getLayoutInflater() {// not static
        Activity activity = getActivity();
        return (activity != null) ? activity.getLayoutInflater() : null;
    }

    // Used to provide finish
    // as a base method to fragment support:
    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    // Used to provide dismissDialog
    // as a base method to fragment support:
    @Override
    public void dismissDialog(int id) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.dismissDialog(id);
        }
    }

    // Used to provide findViewById
    // as a base method to fragment support:
    @Override
    public View findViewById(int id) {
        // Valid only between onCreateView and onDestroyView, because mContentView is null outside
        // that span.
        return mContentView.findViewById(id);
    }
    
    /**
     * toggles invisible views
     */
    public void toggleViewVisibility(int resID){
    	// Only GONE counts as hidden, so an INVISIBLE view becomes GONE, not VISIBLE.
    	View v = findViewById(resID);
    	if(v.getVisibility() == View.GONE)
    		v.setVisibility(View.VISIBLE);
    	else
    		v.setVisibility(View.GONE);
    }

    // Used to provide isWaitinDialogActive
    // as a base method to fragment support:
    protected boolean isWaitinDialogActive() {
        return (mWaitingDialog == null) ? false : mWaitingDialog.isShowing();
    }

    /**
     * Shows a waiting dialog. This may be canceled via the back button.
     */     
    public void showWaitingDialog() {

        // A dialog that is still showing is dismissed first, so its reference is not overwritten
        // while it stays on screen.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }

        mWaitingDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_wait_title),
                getString(R.string.dialog_wait_text), true);
        // This ProgressDialog.show overload creates a non-cancelable dialog, so cancelability is
        // set afterwards from the overridable hook.
        mWaitingDialog.setCancelable(isDialogWaitCancelable());
        mWaitingDialog.show(); 
    }

    /**
     * Dismisses a waiting dialog, if currently open.
     */
    public void dismissWaitingDialog() {
        // The reference is kept after dismissal. isWaitinDialogActive() relies on isShowing(), not
        // on the field being null.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }
    
    /**
     * Hides the navbar buttons and shows the chapter title.
     */
    protected void decoratePlainChapterNavbar(ServerSideChapter chapter) {
		// Expects the use_custom_navigation_bob layout, because otherwise initNavigationBar leaves
		// the all-guides, login and favourite-places buttons null. Also needs a TabBarLeft_title
		// view in the content view.
		getAllGuidesButton().setVisibility(View.GONE);
		getLoginButton().setVisibility(View.GONE);
		getHomeButton().setVisibility(View.GONE);
		getFavouritePlacesButton().setVisibility(View.GONE);
		((TextView)findViewById(R.id.TabBarLeft_title)).setText(chapter.getTitle());
	}
    
    /**
     * 
     * @param message if nonempty, displays an offline alert with additional custom message
     * @return true, if the internet connection is established, OR false otherwise
     */
    public boolean isInternetConnectionAvailable(String message){
   	
    	NetworkManager mgr = NetworkManager.getInstance(getApplicationContext());
    	// Available means both conditions hold: the manager is in ONLINE mode and a network is
    	// actually connected. If either fails, the result is false.
    	boolean result = (mgr.getStatus(getApplicationContext()) == NetworkManagerInterface.Status.ONLINE && mgr.isActiveNetworkConnected());
    	
    	if(!result){        	
        	// A null or empty message checks silently. Otherwise the alert goes through the
        	// one-argument showOfflineAlert, which does not consult isOfflineDialogShown.
        	if( !StringUtils.isEmptyString( message ))
            {
        		showOfflineAlert(message);
            }
    	}
    	
    	return result;    
    }    
    

	/**
	 * Show a startup notification for the user
	 * @param showFirstStartup
	 * @param showRegularStartup
	 */
	protected void showStartupNotifications(
			final boolean showFirstStartup,
			final boolean showRegularStartup)
	{
		// Outcomes: on the first startup, (true, true) sends the first-startup request and falls
		// back to the regular one if that fails or brings no message. On later startups, (true,
		// true) goes straight to the regular request. On the first startup, (false, true) sends
		// nothing and leaves the flag set. (false, false) does nothing.
		if(showFirstStartup || showRegularStartup)
		{
			CouponRequest.CouponRequestType couponType;

			// Fill request parameters
			if (showRegularStartup && !showFirstStartup){
				couponType = CouponRequest.CouponRequestType.NOTIFICATION;
			} else // showFirstStartup
			{
				couponType = CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION;
			}

			// Check for first start
			UserSharedPreferences userPrefs = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
			// After the first startup a first-startup request is never sent. It becomes a regular
			// request only when showRegularStartup is set.
			if (!userPrefs.isFirstStartup()) {
				// Check for first startup
				if(couponType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION){
					// Check if we should call the other request or not:
					if( showRegularStartup ){
						showStartupNotifications(false,true);
					}
					return;
				}
			}
			else{
				// On the first startup only the first-startup notification is sent. A regular-only
				// call returns here without clearing the flag.
				if(couponType != CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION){
					return;
				}
				// The flag is cleared before the request is sent, so it stays cleared even if the
				// request fails. The fallback call showStartupNotifications(false, true) depends
				// on this. It builds a NOTIFICATION request, and with the flag still set the check
				// above would return without sending anything.
				userPrefs.setFirstStartup(false);
			}

			CouponRequest request = new CouponRequest(getActivity(), getLanguage(),
					couponType, 1, null, null);

			final CouponRequest.CouponRequestType requestType = couponType;
			// Every listener callback except onStart dismisses this dialog again.
			showWaitingDialog();

			getAsync(request, new ConnectionListener<CouponResponse>() {

				@Override
				public void onStart(Request<CouponResponse> request) {
				}

				// A cancelled request uses the same fallback as an empty response, so the regular
				// notification still follows when it was requested.
				@Override
				public void onCancel(Request<CouponResponse> request) {
					//Dismiss the waiting dialog
					dismissWaitingDialog();
					//Request type was the first startup notifications
					if(	requestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION &&
						showRegularStartup)
					{
						showStartupNotifications(false,true);
					}
				}

				// Same fallback as onCancel: a failed first-startup request still leads to the
				// regular one when showRegularStartup is set.
				@Override
				public void onError(Request<CouponResponse> request, Exception exception) {
					//Dismiss the waiting dialog
					dismissWaitingDialog();
					//Request type was the first startup notifications
					if(	requestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION &&
						showRegularStartup)
					{
						showStartupNotifications(false,true);
					}
				}

				@Override
				public void onFinish(Request<CouponResponse> request, final CouponResponse response) {

					//Dismiss the waiting dialog
					dismissWaitingDialog();
					
					// Get message from server
					String message = null;
					if (response != null)
						message = response.getMessage();

					// message is non-empty only when response is non-null, so the calls on
					// response here never see null. A dialog is shown only for a non-empty message
					// on a successful, OK response. Anything else takes the fallback branch below.
					if(message != null && message.length() > 0
							&& !response.requestFailed() && response.isStatusOK()) {
						final String messageText = message;

						runOnUiThread(new Runnable() {

							// Fixed when the runnable is created. requestType is final, so the
							// title always matches the request that produced this response.
							final int titleResId = (requestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION)
											? R.string.dialog_first_startup_title	:  R.string.common_info;

							@Override
							public void run() {

								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												break;

											// Only this button acts on the server's button URL.
											// The positive button does nothing beyond the default
											// close.
											case DialogInterface.BUTTON_NEGATIVE:
												// A URL containing the package deal schema opens the
												// purchase web view only when package deals are
												// enabled. Every other URL goes to the external URL
												// intent, including one with that schema while deals
												// are disabled.
												boolean isPackageDealLinked = false;
												Intent intent;

												// Check if the button data refers to a package deal
												if(response.getButtonUrl() != null && response.getButtonUrl().contains(getString(R.string.package_deal_url_startup_notification_schema))
														&& getResources().getBoolean(R.bool.enable_package_deals)){

													//Update internal flag
													isPackageDealLinked = true;
													//Convert to the https alternative unless https is disabled
													String httpUrl = StringUtils.replaceCustomURLSchema(response.getButtonUrl(),
																									getString(R.string.package_deal_url_startup_notification_schema),
																									!getResources().getBoolean(R.bool.network_garsavex_disable_https));
													Uri urlUri = Uri.parse(httpUrl);

													// Append the current platform
													urlUri = urlUri.buildUpon().appendQueryParameter("platform", "android").build();

													PackageDeal linkedDeal = new PackageDeal();
													linkedDeal.setProductTitle(response.getButtonText());
													// product_id and title are read from the converted
													// URL after platform=android was appended, so they
													// come from the same URL the purchase view receives.
													linkedDeal.setInAppId(StringUtils.getUrlParameterByName(urlUri.toString(),"product_id"));

													//Create the dynamic web view intent
													intent = ActivityHelper.createPurchaseWebViewUrlIntent(getActivity(), urlUri.toString(),
															StringUtils.getUrlParameterByName(urlUri.toString(), "title"),
															linkedDeal);
												} else {
													intent = ActivityHelper.createExternalUrlIntent(response.getButtonUrl());
												}

												//Just open the intent
												try {
													//Check for package deal
													if (isPackageDealLinked) {//Request for product purchase
														// Started through the hosting activity, so the
														// result with request code 10 goes to the activity.
														// It never reaches onActivityResult here, which
														// handles only code 1.
														getActivity().startActivityForResult(intent, 10);
													} else {//Request for url view
														getActivity().startActivity(intent);
													}
												} catch (Exception e) {//Catch possible exception
													// Only a failing start dismisses the dialog here.
													Log.d("garsavex", "Could not process url data: " + e.getMessage());
													dialog.dismiss();
												}

												break;
										}
									}
								};

								ViewHelper.showQuestion(	getResources().getString(titleResId), messageText,
															getResources().getString(R.string.dialog_ok),
															response.getButtonText(), listener, getActivity());
							}
						});
					} else {
						//If this was called for the first app start (but request returns empty or failed)
						//we have to show the 'normal' message to the user
						if(	requestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION &&
							showRegularStartup)
						{
							showStartupNotifications(false,true);
						}
					}
				}

			});
		}
	}
	 
	 public AppState getAppState() {
		 AppState appState = null; 
			 if (getActivity() == null) {
				 Log.e("garsavex", "getActivity() returned null" );
				 // Without an activity, a new AppState is created. It is not the application
				 // instance and shares none of its state.
				 appState = new AppState();
			 } else {
				 appState = (AppState)getActivity().getApplication();
			 }
         return appState;
     }
 }
