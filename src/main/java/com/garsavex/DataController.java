/*
 * Process-wide singleton that lazily creates and caches shared services (database manager,
 * preferences, day planner, location manager, transliterator) and holds the guide list, current
 * guide, user data and device info. Main's startup calls getInstance(language) and then init to
 * store the database manager and language. getGuides then loads guides through that manager and
 * caches them. The manager calls onGuideListChanged, which clears the list so the next getGuides
 * reloads it. Getters that take a Context create their object on first call and hand back the
 * cached one on later calls, ignoring the new context.
 */
package com.garsavex;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsavex.activities.IActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.DayPlannerManager;
import com.garsavex.helpers.StringTransliterator;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.FakeLocationManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.userdata.UserData;

import java.util.List;

/**
 * This class controls central application logic and holds most of the data in memory.
 * Some of the data will be loaded from other activities.
 * 
 */
public class DataController implements OnGuidesChangeListener {

    /**
     * The one shared instance; getInstance(Language) replaces it when the language differs, which
     * drops every cached value it held.
     */
    private static DataController Instance = null;

    private UserData mUserData = null;

    private UserSharedPreferences mUserSharedPreferences = null;

    private DayPlannerManager mDayPlannerManager = null;

    private DeviceInfo mDeviceInfo;

    private List<Guide> mGuides = null;

    private Guide mCurrentGuide = null;

    private DatabaseManager mDatabaseManager = null;
    
    private Language mLanguage = null;
    
    private LocationManager mLocationManager;
    
    private StringTransliterator mStringTransliterator;

    public static DataController getInstance() {
		if (Instance == null) {
			Instance = new DataController();
		}
		return Instance;
	}

    /**
     * returns instance based on language of given object
     */
    public static DataController getInstance(Language lang) {
        // Language is compared with != by reference. A fresh instance has a null language until
        // init runs, so a second call with a non-null language before init also creates a new
        // instance.
        if (Instance != null && Instance.mLanguage != lang) {
            Log.i(Garsavex.LOG_TAG, "DataController language changed. Creating new DataController object");
            Instance = new DataController();
            return Instance;
        } else {
            return getInstance();
        }
    }

	private DataController() {
	}

	/**
	 * Builds device info once and caches it. Each SIM value is used when non-empty and the network
	 * value otherwise, and the secure ANDROID_ID is used when the device id is empty. With a null
	 * context and nothing cached it returns null.
	 */
	public synchronized DeviceInfo getDeviceInfo(Context context) {
		if (mDeviceInfo == null && context != null) {
			context = context.getApplicationContext();
			TelephonyManager telMan = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			DeviceInfo deviceInfo = new DeviceInfo();

			// Get the device id
			String id = telMan.getDeviceId();
			if (id == null || id.length() == 0) {
				id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			deviceInfo.setDeviceId(id);

			// Get the sim country
			String iso = telMan.getSimCountryIso();
			if (iso == null || iso.length() == 0) {
				iso = telMan.getNetworkCountryIso();
			}
			deviceInfo.setIsoCountry(iso);

			// Get the network name
			String operatorName = telMan.getSimOperatorName();
			if (operatorName == null || operatorName.length() == 0) {
				operatorName = telMan.getNetworkOperatorName();
			}
			deviceInfo.setOperatorName(operatorName);

			// Get the network code
			String operatorId = telMan.getSimOperator();
			if (operatorId == null || operatorId.length() == 0) {
				operatorId = telMan.getNetworkOperator();
			}
			deviceInfo.setOperatorId(operatorId);

			mDeviceInfo = deviceInfo;
		}

		return mDeviceInfo;
	}

    /**
     * Connects on first call and registers this controller as the guide-change listener. If
     * connecting throws, the field stays null and null is returned, so the next call tries to
     * connect again.
     */
    protected final DatabaseManager getDatabaseManager(Context ctx, Handler handler)
    {
        if (mDatabaseManager == null) {
            try {
                mDatabaseManager = DatabaseManager.connectedInstance(ctx
                        .getApplicationContext(), handler);
                mDatabaseManager.setOnGuidesChangeListener(this);
            } catch (DatabaseManagerException ex) {
                // a failed connection leaves the manager unset
            }
        }

        return mDatabaseManager;
    }
    
    /**
     * used in main activity, to set for the first time 
     */
    public void init(DatabaseManager dm, Language l) {
        // Replaces any manager stored earlier; a null manager is stored as is and gets no
        // listener.
        mDatabaseManager = dm;
        mLanguage = l;
        if (mDatabaseManager != null)
            mDatabaseManager.setOnGuidesChangeListener(this);
    }

    /**
     * Reloads the list of guides eg when the list of the downloaded guides has changed (deletes/adds)
     */
    public synchronized List<Guide> reloadGuides(final IActivity context, Handler handler)
    {
        // A language set by init takes precedence; the activity's language is used only when none
        // is set yet.
        if (mLanguage == null)
            mLanguage = context.getLanguage();

        try {
            DatabaseManager dm = getDatabaseManager(context.getApplicationContext(), handler);
            if (dm == null) {
                Log.e(Garsavex.LOG_TAG, "Fatal, could not load list of guides!");
                postDatabaseError(context);
            } else {
                // If loading fails, mGuides keeps whatever it held before, so the returned list
                // can be stale, empty or null.
                mGuides = dm.getGuides(mLanguage);
            }
        } catch (DatabaseManagerException dmEx) {
            Log.e(Garsavex.LOG_TAG, "Fatal, could not load list of guides!", dmEx);
            postDatabaseError(context);
        }

        // An empty result is only logged; getGuides will try to load again on its next call.
        if (mGuides == null || mGuides.size() == 0)
            Log.w(Garsavex.LOG_TAG, "fetching returned an emtpy list!");

        return mGuides;
    }

    /**
     * showFatal is posted to the UI thread because reloadGuides can run on a worker thread, as in
     * Main's StartupThread.
     */
    private void postDatabaseError(final IActivity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showFatal(null, R.string.db_error_initialization_failed);
            }
        });
    }

    public List<Guide> getGuides(IActivity context, Handler handler)
    {
        // Loads only when the cache is null or empty; otherwise the cached list is returned
        // unchanged.
        if (mGuides == null || mGuides.size() == 0)
            mGuides = reloadGuides(context, handler);
        return mGuides;
    }

	public UserData getUserData() {
		return mUserData;
	}

	public void setUserData(UserData userData) {
		this.mUserData = userData;
	}

	public Guide getCurrentGuide() {
		return mCurrentGuide;
	}

	public void setCurrentGuide(Context context, Guide guide) {
		this.mCurrentGuide = guide;
		// Changing the guide also re-picks the location manager from the resource flag.
		setLocationManager(context);
	}

	public boolean hasUserData() {
		// Null user data counts as having none.
		return mUserData == null ? false : mUserData.isValid();
	}

	@Override
	public void onGuideListChanged(Guide addedGuide) {
		// Clearing the list, rather than adding the guide to it, makes the next getGuides reload
		// everything from the database.
		mGuides = null;
	}
	
	public UserSharedPreferences getUserSharedPreferences(Context context)
    {
        if (mUserSharedPreferences == null)
            mUserSharedPreferences = new UserSharedPreferences(context);

        return mUserSharedPreferences;
    }

    public void setUserSharedPreferences(UserSharedPreferences usp)
    {
        this.mUserSharedPreferences = usp;
    }

    public DayPlannerManager getDayPlannerManager(Context context)
    {
        if (mDayPlannerManager == null)
            mDayPlannerManager = new DayPlannerManager(context);

        return mDayPlannerManager;
    }

    public void setDayPlannerManager(DayPlannerManager dayPlannerManager) {
        mDayPlannerManager = dayPlannerManager;
    }

    public void setLocationManager(Context context) {
        // A null context or a false flag selects the LocationManager singleton; only a true flag
        // selects FakeLocationManager.
        if(context != null && context.getResources().getBoolean(R.bool.use_guide_location_as_gps_location)){
            mLocationManager = FakeLocationManager.getInstance();
        }else{
            mLocationManager = LocationManager.getInstance();
        }
    }

    public LocationManager getLocationManager(Context context) {
        if(mLocationManager == null)
            setLocationManager(context);
        return mLocationManager;
    }

    public LocationManager getLocationManager() {
        // With no context, a first call always selects the real LocationManager; a manager picked
        // earlier from a context is kept.
        return getLocationManager(null);
    }
    
    public StringTransliterator getStringTransliterator(Context context) {
        if (mStringTransliterator == null) 
            initStringTransliterator(context);
        return mStringTransliterator;
    }

    public void initStringTransliterator(Context context) {
        // Always builds a new transliterator and replaces any cached one; getStringTransliterator
        // calls this only when none exists yet.
        mStringTransliterator = new StringTransliterator(context);
    }
}
