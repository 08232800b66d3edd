package com.garsavex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.activities.IActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkManagerInterface.Status;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.offline.SerializationStore;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.sync.SyncServiceConnection;
import com.garsavex.services.sync.SynchronizationService;
import com.garsavex.services.sync.SynchronizationService.LocalBinder;

/**
 * Single shared instance. Each activity attaches itself with getInstance and detaches in onPause.
 * Between those calls, mContext and mButtonContainer point at the last attached activity.
 */
public class OfflineModeController implements OnClickListener, NetworkStatusListener{
	
	private static OfflineModeController 							instance 				= null;
	
	private Activity 			 									mContext 				= null;	
	private final NetworkManagerInterface 							mNetworkManager;
	
	// menu navigation button
	private View 													mButtonContainer 		= null;
	private Status 													mDisplayedStatus 		= null;
	
	// sync - service
	private ServiceBindHelper<SynchronizationService, LocalBinder> 	mSyncServiceBinder 		= null;
	private SyncServiceConnection 									mServiceConnection 		= null;
	
	// offline mode popup window
	private LinearLayout 											mNetworkStateOverlayView;
	private PopupWindow 											mNetworkStatePopupWindow;

	
	/**
	 * Only the first call constructs the instance. Every call rebinds the activity and button and
	 * registers the listener again, so each call must be paired with onPause. The button container
	 * must not be null.
	 */
	public static OfflineModeController getInstance(Activity context, View pOfflineButtonContainer) {
		if (instance == null) {
			instance = new OfflineModeController(context);
		}
		final String tag = "garsavex";
		Log.d(tag, "Connected offlineModeController to " + context.getClass().getName());
		
		instance.mNetworkManager.addStatusListener(instance);
		instance.mButtonContainer = pOfflineButtonContainer;
		instance.mButtonContainer.setOnClickListener(instance);
		instance.mButtonContainer.setContentDescription("OnlineOffline");
		// Cleared because the button view may be new; a null status forces the next decorate call
		// to redraw it.
		instance.mDisplayedStatus = null;
		
		instance.mContext = context;
		// The result is ignored; the call is made to refresh the network state, as in
		// onPrepareOptionsMenu.
		instance.mNetworkManager.isActiveNetworkConnected();
		return instance;
	}
	
	private OfflineModeController(Activity context) {
		mNetworkManager 					= NetworkManager.getInstance(context);
		mContext 							= context;
	}
	
	public void onPause() {
		mNetworkManager.removeStatusListener(this);
		mButtonContainer.setOnClickListener(null);
	}

	/**
	 * refreshes the network state and updates the online/offline and sync menu items
	 * 
	 * @param menu the options menu to update
	 * @return true if menu was updated
	 */
	public static boolean onPrepareOptionsMenu(final Menu menu) {
		boolean retVal = false;
		if (instance != null) {
			// No refresh happens before a status has been displayed, or while OFFLINE is
			// displayed.
			if (instance.mDisplayedStatus != null
					&& instance.mDisplayedStatus != Status.OFFLINE) {
				// manually refresh the network state
				instance.mNetworkManager.isActiveNetworkConnected();
			}
			final Status status = instance.mNetworkManager
					.getStatus(instance.mContext.getApplicationContext());

			final MenuItem onOfflineItem = menu
					.findItem(R.id.Menu_OfflineSync_OnOfflineItem);
			if (onOfflineItem != null) {
				if (status == Status.OFFLINE) {
					onOfflineItem.setTitle(R.string.offline_menu_item_go_online);
					onOfflineItem.setIcon(R.drawable.tabbar_icon_online);
				} else {
					onOfflineItem
							.setTitle(R.string.offline_menu_item_go_offline);
					onOfflineItem.setIcon(R.drawable.tabbar_icon_offline);
				}
			}

			final MenuItem syncItem = menu
					.findItem(R.id.Menu_OfflineSync_SyncItem);
			if (syncItem != null) {
				// The sync entry appears only when online and the store holds serialized data.
				if (status == Status.ONLINE
						&& instance.mNetworkManager.getSerializationStore()
								.hasSerializedData(Integer.MAX_VALUE)) {
					syncItem.setVisible(true);
				} else {
					syncItem.setVisible(false);
				}
			}
			retVal = true;
		}

		return retVal;
	}
	
	/**
	 * call this function in {@code Activity.onOptionsItemSelected(MenuItem item)}
	 * @param item the selected menu item
	 * @return true if the event was handled here
	 */
	public static boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = false;
		if (instance != null) {
			if (item.getItemId() == R.id.Menu_OfflineSync_OnOfflineItem) {
				// onClick ignores its view, so null is accepted.
				instance.onClick(null);
				retVal = true;
			} else if (item.getItemId() == R.id.Menu_OfflineSync_SyncItem) {
				// Must run before startSync, because the first bind is what creates
				// mServiceConnection.
				instance.bindSyncService();
				instance.mServiceConnection
						.startSync(instance.mNetworkManager.getSerializationStore());
				retVal = true;
			}
		}
		return retVal;
	}
	
	public void decorateNavigationButton() {
		final Status stateToSet  = mNetworkManager.getStatus(mContext);
		decorateNavigationButton(stateToSet);
	}

	private void decorateNavigationButton(final Status stateToSet) {

		// Redraws only when the status differs; a null displayed status always redraws.
		if (mDisplayedStatus == null || mDisplayedStatus != stateToSet) {
			mDisplayedStatus = stateToSet;
			int imgResource 		= R.drawable.tabbar_icon_online;
			int txtResource 		= R.string.tabbar_name_online;

			// get text view reference		
			final TextView text 	= ((TextView) mButtonContainer
									.findViewById(R.id.TabBar_tab__text));

			// get image view reference
			final ImageView icon 	= ((ImageView) mButtonContainer
									.findViewById(R.id.TabBar_tab__icon));
			 // Remove animation on old image 
			icon.setBackgroundDrawable(null);
			// Reset here because NETWORK_UNAVAILABLE dims the icon to 150, and the dimming would
			// otherwise stay after the next state change.
			icon.setAlpha(255);

			// ONLINE has no case and uses the defaults set above.
			switch (stateToSet) {
			case NETWORK_UNAVAILABLE:
				txtResource = R.string.tabbar_name_no_network;
				icon.setAlpha(150);
				break;
			case OFFLINE:
				imgResource = R.drawable.tabbar_icon_offline;
				txtResource = R.string.tabbar_name_offline;
				break;
			case SYNC:
				imgResource = R.drawable.tabbar_icon_sync0;
				txtResource = R.string.tabbar_name_sync;
				icon.setBackgroundResource(R.drawable.tabbar_icon_sync);
				icon.setImageDrawable(null);
				// The start is posted to the view's queue, so it runs on a later pass of the UI
				// loop after the icon has been updated below.
				icon.post(new Runnable() {
					@Override
					public void run() {
						final AnimationDrawable anim = (AnimationDrawable) icon
								.getBackground();
						if (anim != null) {
							anim.start();
						}
					}
				});
				break;
			}
			
			icon.setImageResource(imgResource);
			icon.setClickable(false);
			text.setText(txtResource);
			text.setClickable(false);

			// invalidate views
			icon.invalidate();
			text.invalidate();
		}
	}
	
	/**
	* toggles the online/offline status and updates the navigation button
	*/
	@Override
	public void onClick(final View v) {
		final Status stateToSet  = mNetworkManager.toggleStatus(mContext);
		decorateNavigationButton(stateToSet);
		
		// Going online offers to sync stored data, and going offline shows the warning.
		// NETWORK_UNAVAILABLE and SYNC do neither.
		if (stateToSet == Status.ONLINE) {
			promptForSync();
		} else if (stateToSet == Status.OFFLINE) {
			showOfflineWarning(mContext);
		}		
	}
	
	/**
	 * Display Warning for Offline Mode<br/>
	 * Shown until the user checks the option to not show it again.
	 * 
	 * @param activity	the Activity that displays this warning
	 */
	public static void showOfflineWarning(final Activity activity) {
		// Uses the same preferences file and key that onStatusChanged reads, so renaming either
		// breaks the opt-out. The warning is shown by default.
		final SharedPreferences preferences = activity.getSharedPreferences(Main.class.getName(), Context.MODE_PRIVATE);
		if (preferences.getBoolean("OFFLINE_SHOW_WARNING", true)) {
			// ok, inflate the base dialog 
			final View dialogView = activity.getLayoutInflater().inflate(
					R.layout.dialog_layout, null);
			// then inflate the content
			final View offlineDialogView  = activity.getLayoutInflater().inflate(
					R.layout.dialog_warning, null);


			final TextView text = ((TextView) offlineDialogView
					.findViewById(R.id.Dialog_Warning_Text));

			text.setText(R.string.offline_promt_warning);
			final LinearLayout contentContainer = (LinearLayout) dialogView
					.findViewById(R.id.CustomDialog__ContentContainer);

			contentContainer.addView(offlineDialogView);
			final CheckBox checkBox = (CheckBox) dialogView
					.findViewById(R.id.Dialog_Warning_CheckBox);

			// store the opt-out if checked and dismiss the dialog
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The checkbox is read when the button is pressed. commit writes synchronously
					// before the dialog closes.
					if (checkBox.isChecked()) {
						final Editor editor = preferences.edit();
						editor.putBoolean("OFFLINE_SHOW_WARNING", false);
						editor.commit();
					}
					dialog.dismiss();
				}
			};

			ViewHelper.promptUser(activity, activity.getString(R.string.dialog_info_title), dialogView,
					activity.getString(R.string.dialog_ok), null, null, listener);
		}
	}
	
	private void promptForSync() {
		// Asks only when there is user data and the store holds serialized data.
		if (DataController.getInstance().hasUserData()) {
			// display a little popup asking the user if he wants to sync now
			final SerializationStore store = mNetworkManager.getSerializationStore();
			if (store.hasSerializedData(Integer.MAX_VALUE)) {
				final Resources resources = mContext.getResources();
				ViewHelper.showQuestion(
						resources.getString(R.string.offline_promt_sync_now_title), 
						resources.getString(R.string.offline_promt_sync_now), 
						resources.getString(R.string.dialog_ok),
						resources.getString(R.string.dialog_no), 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									bindSyncService();
									// bindSyncService runs first because it creates
									// mServiceConnection on the first call.
									mServiceConnection.startSync(store);
								}
								dialog.dismiss();
							}
						},
						mContext);
			}
		}
	}
	
	private void bindSyncService() {
		// Binds once; later calls reuse the existing connection and binder.
		if (mSyncServiceBinder == null || mServiceConnection == null) {
			mServiceConnection = new SyncServiceConnection();
			mSyncServiceBinder = new ServiceBindHelper<SynchronizationService, LocalBinder>(
					SynchronizationService.class, mContext, mServiceConnection);
			mSyncServiceBinder.doBindService();
		}
	}

	/**
	 * called by the network manager when the network status changes
	 */
	@Override
	public void onStatusChanged(final Status newStatus) {
		
		// trigger autosync when the connection comes back and there is data to sync
		if ((mDisplayedStatus == null || mDisplayedStatus == Status.NETWORK_UNAVAILABLE) 
				&& (newStatus == Status.ONLINE)) {
			// This is reached only on a change from no displayed status or from
			// NETWORK_UNAVAILABLE to ONLINE; leaving OFFLINE or SYNC does not autosync here.
			final SerializationStore store = mNetworkManager.getSerializationStore();
			// The store is checked with 32 here, whereas the manual sync paths check with
			// Integer.MAX_VALUE.
			if (store.hasSerializedData(32)) {
				bindSyncService();
				mServiceConnection.startAutoSync(store);
			}
		}
		
		final SharedPreferences preferences = mContext
				.getSharedPreferences(Main.class.getName(), Context.MODE_PRIVATE);
		
		// show overlay when the network state changed - and network state change overlays are enabled in the resources
		if ( // only if state change requested
			(mDisplayedStatus == null || mDisplayedStatus != newStatus) 
			&& mDisplayedStatus != Status.SYNC
			// never display the sync or a warning for no connectivity
			&& (newStatus != Status.NETWORK_UNAVAILABLE)
			&& (newStatus != Status.SYNC)
			// changes to offline only once the offline warning is turned off
			&& (!preferences.getBoolean("OFFLINE_SHOW_WARNING", true)
					|| newStatus != Status.OFFLINE )
			// and if we want to show it on this translation
			&& mContext.getResources().getBoolean(R.bool.enable_network_state_change_overlay)) {
			
			// display a little status message next to the offline button
			if (mNetworkStateOverlayView == null) {
				// Inflated once and reused for later overlays.
				mNetworkStateOverlayView = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.network_state_overlay,
					null, false);
			}
			
			// Skipped while the popup is showing, so a second change does not stack another one.
			// The returned window is kept for reuse.
			if (mNetworkStatePopupWindow == null || !mNetworkStatePopupWindow.isShowing()) {
				// runOnUiThread keeps view work on the UI thread, whichever thread delivers the
				// status.
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mNetworkStatePopupWindow = ViewHelper.showNetworkStateOverlay(mNetworkStatePopupWindow, 
						mContext.getWindowManager(), newStatus, mNetworkStateOverlayView, mButtonContainer);
					}
				});
			}
		}
		
		// and update button text
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs before decorateNavigationButton, so mDisplayedStatus still holds the
				// previous status and the activity receives both old and new. Swapping the order
				// would pass the new status twice. The overlay check above also reads the previous
				// status for the same reason.
				if (mContext instanceof IActivity) {
					final IActivity contextInterface = (IActivity)mContext;
					contextInterface.onNetworkStatusChanged(mDisplayedStatus, newStatus);
				}
				decorateNavigationButton(newStatus);
			}
		});
		
	}
	
}
