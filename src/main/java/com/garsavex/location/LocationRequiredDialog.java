/*
 * Decides whether a usable location fix exists and, if not, shows a dialog that either sends the
 * user to the system location settings or waits for a fix. checkLocationAvailibility is the entry
 * point; waitForLocation registers a listener with the LocationManager, which is removed either
 * when a fitting fix arrives (then the available runner runs) or when the user presses the
 * progress dialog's button (then the cancel runnable runs). The showing flag is set whenever one
 * of these dialogs is put up and cleared when it is closed through its listeners.
 */
package com.garsavex.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ViewHelper;

public class LocationRequiredDialog {
	private Activity mActivity = null;
	private LocationManager mLocationManager = null;
	private Runnable mOnCancelRunnable = null;	
	private boolean showing = false;
	
	public LocationRequiredDialog(LocationManager locationManager, Activity activity, Runnable onCancelRunnable) {
		mLocationManager = locationManager;
		mOnCancelRunnable = onCancelRunnable;
		mActivity = activity;
	}
	
	/**
	 * Checks the cases in order: no fix at all, GPS recommended but switched off, or GPS-only
	 * wanted while the known fix comes from another provider; each of these shows a dialog and
	 * returns false. For example, a network fix with waitForGpsLocationOnly true and GPS on starts
	 * waiting and returns false.
	 */
	public boolean checkLocationAvailibility(boolean recommendGps, boolean waitForGpsLocationOnly, Runnable locationAvailableRunner) {
		boolean locationAvailable = false;
		Location location = mLocationManager.getLastKnownLocation(mActivity);
		if (null == location) {
			if (mLocationManager.isGpsEnabled(mActivity))
				waitForLocation(locationAvailableRunner, waitForGpsLocationOnly);
			else
				demandGPSActivation();
		}
		else if (recommendGps && !mLocationManager.isGpsEnabled(mActivity)) {
			recommendGps(); 
		}
		else if (waitForGpsLocationOnly && mLocationManager.isGpsEnabled(mActivity) &&
				!android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider())) 
		{
			waitForLocation(locationAvailableRunner, waitForGpsLocationOnly);
		}
		else
			locationAvailable = true;
		
		return locationAvailable;
	}

	public void recommendGps() {
		demandGPSActivation(R.string.common_location_recommend_gps);
	}

	public void demandGPSActivation() {
		demandGPSActivation(R.string.common_location_not_available);		
	}
	
	/** Shows a dialog to enable GPS and shows the system locations setting screen */
	private void demandGPSActivation(int recommendGpsResId) {
		// The positive button opens the system location settings without running the cancel
		// runnable; any other button runs it.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showing = false;
				if (which == DialogInterface.BUTTON_POSITIVE)
					mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				else
					onCancel();
			}
		};

		// The returned dialog is made non-cancelable, so only a button press closes it and resets
		// showing.
		showing = true;
		ViewHelper
				.showQuestion(mActivity.getString(R.string.dialog_info_title), 
						mActivity.getString(recommendGpsResId),
						mActivity.getString(R.string.common_location_gps_settings), 
						mActivity.getString(R.string.CANCEL), listener, mActivity)
				.setCancelable(false);
	}
	
	private class WaitForLocationCancelButtonListener implements DialogInterface.OnClickListener, BestAvailableLocationListener {
		private Dialog dialog;
		private Runnable locationAvailableRunner;
		
		private boolean waitForGps = false;

		public void onClick(DialogInterface dialog, int nButton) {
			mLocationManager.removeListener(this);
			dialog.dismiss();
			
			showing = false;
			onCancel();
		}

		public void onLocationChanged(Location location) {
			// Any non-null fix ends the wait, unless waitForGps is set; then only fixes from the
			// GPS provider do.
			if (null != location && (!waitForGps || android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider())) ) {
				mLocationManager.removeListener(this);
				dialog.dismiss();
				
				showing = false;
				if (null != locationAvailableRunner)
					locationAvailableRunner.run();
			}
		}

		public WaitForLocationCancelButtonListener(Runnable locationAvailableRunner, boolean waitForGps) {
			this.locationAvailableRunner = locationAvailableRunner;		
			this.waitForGps = waitForGps;
		}
		
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * Unregisters on collection in case neither a fix nor a button press ever removed this
		 * listener.
		 */
		protected void finalize() throws Throwable {
			mLocationManager.removeListener(this);
			super.finalize();
		}
	}
	
	public void waitForLocation(Runnable locationAvailableRunner, boolean waitForGps) {
		// If a fix that satisfies the request is already known, nothing is shown and the runner is not run.
		Location lastLocation = mLocationManager.getLastKnownLocation(mActivity);
		if (null == lastLocation || (waitForGps && !android.location.LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider()))) {
			WaitForLocationCancelButtonListener listener_ = new WaitForLocationCancelButtonListener(locationAvailableRunner, waitForGps);
			ProgressDialog progress = ViewHelper.createCancelableProgress(
					mActivity.getString(R.string.common_waiting_for_location), 
					listener_, 
					mActivity);
			// The dialog must be set before the listener is added, because an arriving fix
			// dismisses it; when this is the first listener, addListener also registers at the
			// location providers.
			listener_.setDialog(progress);
			progress.setCancelable(false);
			
			mLocationManager.addListener(listener_);
			showing = true;
			progress.show();
		}
	}

	private void onCancel() {
		if (null != mOnCancelRunnable)
			mOnCancelRunnable.run();
	}

	public boolean isShowing() {
		return showing;
	}

}
