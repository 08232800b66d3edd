/*
 * Reads and writes a fixed set of user and app-state values in one private SharedPreferences file,
 * each under a constant key. Getters read straight from the preferences object with a default.
 * Setters go through four typed helpers that commit synchronously and then fetch the preferences
 * object again. Version-scoped flags store the version string they were set for and compare it on
 * read, so a flag set under one app version reads false under another. Two download flags live
 * only in fields of this instance and are never persisted.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.activities.LoginActivity;

import java.util.Map;

/**
 * A class to easily read and write Android SharedPreferences
 */
public class UserSharedPreferences {
	/**
	 * These strings are the keys actually stored on the device, so changing one orphans the values
	 * already saved. Per-guide view counts append the version and guide id, e.g.
	 * "POI_VIEW_COUNT_2.1_7" for version "2.1" and guide 7.
	 */
	public static final String POI_VIEW_COUNT = "POI_VIEW_COUNT_";
	public static final String IS_FIRST_STARTUP = "IS_FIRST_STARTUP";
	public static final String IS_FIRST_STARTUP_GUIDE_DOWNLOADED = "IS_FIRST_STARTUP_GUIDE_DOWNLOADED";
	public static final String NOTIFICATION_DEVICE_KEY = "GCM_REGISTRATION_ID";
	public static final String GUIDE_VERSION = "GUIDE_VERSION";
    public static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
    public static final String FACEBOOK_EXPIRES_TIMESTAMP  = "FACEBOOK_EXPIRE_TIMESTAMP";
	public static final String APP_PROMPT_LAST_DISPLAYED = "APP_PROMPT_LAST_DISPLAYED";
	public static final String APP_PROMPT_ALREADY_RATED = "APP_PROMPT_ALREADY_RATED";
	public static final String APP_PROMPT_AFTER_GUIDE_DOWNLOAD_ALREADY_SHOWN = "APP_PROMPT_AFTER_GUIDE_DOWNLOAD_ALREADY_SHOWN";
	public static final String APP_PROMPT_DONT_SHOW_AGAIN = "APP_PROMPT_DONT_SHOW_AGAIN"; 
    public static final String ARE_NOTIFICATIONS_ENABLED = "ARE_NOTIFICATIONS_ENABLED";

	private SharedPreferences mPreferences = null;
	private Context mContext;
	/**
	 * Held only in memory: each new instance starts with both flags false, whatever another
	 * instance set.
	 */
	private boolean mOpenGuideAfterDownload = false;
	private boolean mGuideDownloadFinished = false;

	public UserSharedPreferences(Context context) {
		mContext = context;
        init();
	}

    private void init() {
		// The file is named after LoginActivity's fully qualified class name, so renaming or
		// moving that class switches to a new, empty file.
		mPreferences = mContext.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
	}
	
    public int getPoiViewCount(String versionString, int guideId) {
    	return mPreferences.getInt(POI_VIEW_COUNT + versionString + "_" + guideId, 0); 
    }
    
    public void setPoiViewCount(String versionString, int guideId, int viewCount) {
    	setInteger(POI_VIEW_COUNT + versionString + "_" + guideId, viewCount);
    }

    /**
     * Returns true only when the stored string equals versionString. A stored "3.0" asked with
     * "3.1" gives false, so the flag resets for each new version.
     */
    public boolean getAppPromptAlreadyRated(String versionString) {
    	String version = mPreferences.getString(APP_PROMPT_ALREADY_RATED, "");
    	return version.equals(versionString);
    }
    
    /**
     * Passing false replaces the stored version with an empty string, which clears the flag for
     * whichever version had set it.
     */
    public void setAppPromptAlreadyRated(String versionString, boolean value) {
    	setString(APP_PROMPT_ALREADY_RATED, value?versionString:"");
    }

    public boolean getAppPromptAfterGuideDownloadAlreadyShown(String versionString) {
    	String version = mPreferences.getString(APP_PROMPT_AFTER_GUIDE_DOWNLOAD_ALREADY_SHOWN, "");
    	return version.equals(versionString);
    }
    
    public void setAppPromptAfterGuideDownloadAlreadyShown(String versionString, boolean value) {
    	setString(APP_PROMPT_AFTER_GUIDE_DOWNLOAD_ALREADY_SHOWN, value?versionString:"");
    }

    public boolean getAppPromptDontShowAgain(String versionString) {
    	String version = mPreferences.getString(APP_PROMPT_DONT_SHOW_AGAIN, "");
    	return version.equals(versionString);
    }
    
    public void setAppPromptDontShowAgain(String versionString, boolean value) {
    	setString(APP_PROMPT_DONT_SHOW_AGAIN, value?versionString:"");
    }

	public long getAppPromptLastDisplayed() {
		return mPreferences.getLong(APP_PROMPT_LAST_DISPLAYED, 0);
	}

	public void setAppPromptLastDisplayed(long timestamp) {
		setLong(APP_PROMPT_LAST_DISPLAYED, timestamp);
	}

	/**
	 * Defaults to true, so a fresh install counts as a first startup until setFirstStartup(false)
	 * is called.
	 */
	public boolean isFirstStartup() {
		return mPreferences.getBoolean(IS_FIRST_STARTUP, true);
	}
	
	public void setFirstStartup(boolean isFirstStartup) {
		setBoolean(IS_FIRST_STARTUP, isFirstStartup);
	}

	public boolean isFirstStartupGuideDownloaded() {
		return mPreferences.getBoolean(IS_FIRST_STARTUP_GUIDE_DOWNLOADED, false);
	}
	
	public void setFirstStartupGuideDownloaded(boolean isFirstStartupGuideDownloaded) {
		setBoolean(IS_FIRST_STARTUP_GUIDE_DOWNLOADED, isFirstStartupGuideDownloaded);
	}
	
	public void setOpenGuideAfterDownload(boolean openGuideAfterDownload) {
		this.mOpenGuideAfterDownload = openGuideAfterDownload;
	}

	public boolean getOpenGuideAfterDownload() {
		return mOpenGuideAfterDownload;
	}
	
	public void setGuideDownloadFinished(boolean guideDownloadFinished) {
		this.mGuideDownloadFinished = guideDownloadFinished;
	}

	public boolean isGuideDownloadFinished() {
		return mGuideDownloadFinished;
	}
	
	public void setGuideVersion(int guideVersion) {
		setInteger(GUIDE_VERSION, guideVersion);
	}
	
	public int getGuideVersion() {
    	return mPreferences.getInt(GUIDE_VERSION, 0);
    }

    public void setNotificationDeviceKey(String registrationId) {
		setString(NOTIFICATION_DEVICE_KEY, registrationId);
	}

	/**
	 * Returns null while no key has been stored.
	 */
	public String getNotificationDeviceKey() {
		return mPreferences.getString(NOTIFICATION_DEVICE_KEY, null);
	}

    /**
     * Defaults to true: notifications count as enabled unless they are explicitly turned off.
     */
    public boolean areNotificationsEnabled() {
        return mPreferences.getBoolean(ARE_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        setBoolean(ARE_NOTIFICATIONS_ENABLED, notificationsEnabled);
    }

	/**
	 * Output all shared preference values to logfile
	 */
	public void dump() {
		// Builds one key:value line per stored entry and logs them all in a single error-level
		// message.
		Map<String, ?> entries = mPreferences.getAll();
		StringBuffer sbuf = new StringBuffer();
		for (String key : entries.keySet()) {
			sbuf.append(key).append(":").append(entries.get(key).toString()).append("\n");
		}
		Log.e("garsavex", "SharedPreferences:" + sbuf.toString());
	}

	/**
	 * All four setters share this pattern: commit() writes before returning and its boolean result
	 * is not checked, then init() fetches the preferences object again from the context.
	 */
	private void setBoolean (String key, boolean value)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value); 
		editor.commit();
        init();
	}
	
	private void setString (String key, String value)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value); 
		editor.commit();
        init();
	}
	
	private void setInteger (String key, int value)
	{ 
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value); 
		editor.commit();
        init();
	}
	
	private void setLong (String key, long value)
	{ 
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(key, value); 
		editor.commit();
        init();
	}
}
