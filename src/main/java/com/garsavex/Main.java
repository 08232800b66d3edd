/*
 * Splash-screen launcher activity. onCreate applies any forced or passed-in language, shows the
 * splash layout, sets up Flurry, billing and an optional remote splash image, and starts push
 * registration. Each onResume starts a StartupThread unless one is pending. That thread connects
 * the database, hands it to DataController, loads the guides, pads the run to at least two seconds
 * and posts a completion or failure message to a UI-thread handler. On completion it opens
 * MainActivity on a tab chosen by network status, starts loading an interstitial ad and finishes
 * the splash. On failure it shows an error and finishes when the error is dismissed.
 */
package com.garsavex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.PhotoManager;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.gcm.GcmRegisterAsyncTask;

import java.security.NoSuchAlgorithmException;

/*
 * This is the run of the mill standard main launcher 
 * with special start up time handling for splash screens and other stuff
 * 
 */

public class Main extends AbstractFragmentActivity implements AdListener {   
    
    /**
     * Language extra; when present and non-null it is applied after the forced language from
     * resources.
     */
    public static final String KEY_LANGUAGE = "language";
    
    /**
     * Int extra that is copied from the launching intent onto the MainActivity intent.
     */
    public static final String KEY_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";
    
    // minimum time the splash screen stays visible
    private static final long MINIMUM_STARTUP_MILLISECONDS = 2000L;
    
    /**
     * Non-null while a startup run is pending; only a completion message clears it.
     */
    private StartupThread mStartupThread = null;
    
    /**
     * Assigned on the UI thread when loading starts; onReceiveAd shows an ad only when it is this
     * one.
     */
    private InterstitialAd interstitialAd;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, false);
	    Intent intent = getIntent();
	    Bundle b = intent.getExtras();
	    
	    // language forcing
	    if(getResources().getString(R.string.force_language).length() != 0)
	    {  ActivityHelper.setLanguage(getResources(), getResources().getString(R.string.force_language));}
        // Runs after the forced language, so the intent's language is the last one applied.
        if(b != null && b.containsKey(KEY_LANGUAGE) && b.getString(KEY_LANGUAGE) != null)
        { ActivityHelper.setLanguage(getResources(), b.getString(KEY_LANGUAGE)); }
        
        setContentView(R.layout.splash_screen_layout);
        
        // Flurry setup errors are only printed, so they never stop the splash.
        try {
            setupFlurryAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        BillingFactory.setBillingMethodFromMarketId(getResources().getInteger(R.integer.market_id));
    
        if (getResources().getBoolean(R.bool.splashscreen_show_remote)) {
            PhotoManager.getInstance().decorateSplashScreen(this, 
                    (ImageView) findViewById(R.id.MainActivity__Splashscreen));
        }
        
        // check for push notification
        registerPushNotification();
	    
	}

	/**
     * checks if it should register for push notifications
     */
    private void registerPushNotification() {
        if (!getResources().getBoolean(R.bool.enable_push_notification))
            return;
        
        UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());
        // The registration task is started whether or not a key is stored; the stored branch only
        // logs the key first.
        if (usp.getNotificationDeviceKey() == null) {
            new GcmRegisterAsyncTask(getApplicationContext(), getLanguage()).execute(null, null, null);
        } else {
            Log.v(Garsavex.LOG_TAG, "DDEBUG gcm: already registered:" + usp.getNotificationDeviceKey());
            new GcmRegisterAsyncTask(getApplicationContext(), getLanguage()).execute(null, null, null);
        }
    }

    private void setupFlurryAgent() throws NoSuchAlgorithmException, OrMapperException, DatabaseManagerException 
    {
            FlurryAgent.setUseHttps(getResources().getBoolean(R.bool.flurry_use_https));
    }
    
    public void launchMainActivityAndFinish() {
        FlurryHelper.onAppStart(this);
        
        launchMainActivity();
        
        // Finishing after startActivity removes the splash from the back stack, so Back from
        // MainActivity does not return to it.
        finish();
    }
    
    public void launchMainActivity() {
        // The ad starts loading before MainActivity opens; its result arrives through this
        // activity's AdListener methods.
        loadSplashScreenAd();
        
        Bundle b = getIntent().getExtras();
        Intent intent = new Intent();
        // adding here the push notification id
        if (b!= null && b.containsKey(KEY_PUSH_NOTIFICATION_ID))
            intent.putExtra(KEY_PUSH_NOTIFICATION_ID, b.getInt(KEY_PUSH_NOTIFICATION_ID));
        
        // Both branches open MainActivity, and only the selected tab extra differs: MyGuides when
        // offline, SearchGuides otherwise.
        if (NetworkManager.getInstance(getActivity()).getStatus(getActivity()) == NetworkManagerInterface.Status.OFFLINE) {
            intent.setClass(Main.this, MainActivity.class);
            intent.putExtra("AbstractTabActivityKey_SelectedTabIndex", "MyGuides");
        } else {
            intent.setClass(Main.this, MainActivity.class);
            intent.putExtra("AbstractTabActivityKey_SelectedTabIndex", "SearchGuides");
        }
        
        startActivity(intent);
    }
    
    private void loadSplashScreenAd() {
        // splash screen ad
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String adunit = AdsHelper.getAdUnit(getActivity(), AdsHelper.Placement.START, AdsHelper.AdType.INTERSTITIAL, null);

                // Create the interstitial.
                interstitialAd = new InterstitialAd(getActivity(), adunit);

                // Create ad request.
                Log.i("Ads", "adunit:" + adunit);
                AdRequest adRequest = AdsHelper.getAdRequestWithAdditionalParams(getActivity(), null, null, null);

                // Begin loading your interstitial.
                interstitialAd.loadAd(adRequest);
                // Set the AdListener.
                interstitialAd.setAdListener((Main) getActivity());

            }
        });
    }
    
    /**
     * A startup thread is started on resume unless one is already running; each run reconnects
     * the database and reloads guides.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, even when a startup thread is already pending.
        DataController.getInstance().getLocationManager().initialize(this);
        // Prevents a second thread on repeated resumes; after a failure the field stays set, so a
        // later resume starts no new run.
        if (mStartupThread != null) {
            return;
        }
        // Created on the UI thread; the worker sends its messages through the queue, so
        // handleMessage runs on the UI thread.
        mStartupThread = new Main.StartupThread(new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch(msg.what) {
                    // Progress messages are received and ignored.
                    case Garsavex.MESSAGE_GUIDE_UNPACK_PROGRESS:
                        break;
                    case Garsavex.MESSAGE_STARTUP_COMPLETE:
                        
                        launchMainActivityAndFinish();
                        mStartupThread = null;
                        break;
                        
                    case Garsavex.MESSAGE_GUIDE_UNPACK_FAILED:
                        // The handler already runs on the UI thread, and there runOnUiThread runs
                        // the task at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(getString(R.string.common_error_database_extract)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    
                                    @Override
                                    public void onDismiss(DialogInterface arg0)
                                    {
                                        // Dismissing the error closes the splash, so startup is
                                        // not retried from this screen.
                                        finish();
                                    }
                                });
                            }
                        });
                        break;
                }
            }
        });
        
        mStartupThread.start();
    }
    
    @Override
    protected Fragment[] createFragments() {
        // The splash screen has no fragments.
        return new Fragment[0];
    }

    @Override
    public Activity getActivity() {
        return this;
    }
    
    
    private class StartupThread extends Thread {
        private Handler mHandler;
        
        private StartupThread(Handler handler) {
            mHandler = handler;
        }
        
        @Override
        public void run() {  
            try {
              
                long startTime = System.currentTimeMillis();
                
                DatabaseManager dbm = DatabaseManager.connectedInstance(getApplicationContext(), mHandler);
                
                // SQL tracing is switched on or off from a resource flag before any query runs.
                dbm.setSQLTraceEnabled(getResources().getBoolean(R.bool.db_general_sql_trace));
                
                // getInstance(language) swaps in a fresh controller when the cached one holds
                // another language, and init then stores this connection and language on it.
                DataController.getInstance(getLanguage()).init(dbm, getLanguage());
                
                // Because init has just stored the manager, getDatabaseManager does not connect
                // again, so the null handler is never used. A DatabaseManagerException during
                // loading is handled inside reloadGuides with a fatal dialog and never reaches the
                // catch below.
                DataController.getInstance().getGuides(Main.this, null);
                
                // force a minimum wait time
                long sleepTime = MINIMUM_STARTUP_MILLISECONDS - (System.currentTimeMillis() - startTime);
                // Example: if setup took 700 ms, sleepTime is 2000 - 700 = 1300 and the thread
                // sleeps. If it took 2500 ms, sleepTime is -500 and there is no sleep.
                if (sleepTime > 0) {
                    try {
                        // An interrupt only shortens the wait; completion is still sent.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) { /* ignore */ }
                }
                
                Message msg = mHandler.obtainMessage();
                msg.what = Garsavex.MESSAGE_STARTUP_COMPLETE;
                mHandler.sendMessage(msg);
            }
            catch (Exception exception) {
                
                // Any exception from connecting, configuring or loading ends here and is reported
                // with the unpack-failed code.
                Log.e(Garsavex.LOG_TAG, "Guide initialization failed", exception);
                    
                Message msg = mHandler.obtainMessage();
                msg.what = Garsavex.MESSAGE_GUIDE_UNPACK_FAILED;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onDismissScreen(Ad arg0)
    {   
    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
    {
    }

    @Override
    public void onLeaveApplication(Ad arg0)
    {   
    }

    @Override
    public void onPresentScreen(Ad arg0)
    {   
    }

    @Override
    public void onReceiveAd(Ad arg0)
    {   
        // Received a splash screen.
        Log.d("OK", "Received ad");
        // The identity check means only the splash interstitial created here is shown.
        if (arg0 == interstitialAd) {
            interstitialAd.show();
        }
    }
}
