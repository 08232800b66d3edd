/*
 * Builds the options tab as a vertical list of rows, one per OptionsMenuItem, and reacts to taps
 * on them. The rows come either in the order given by a string-array resource or in enum order.
 * onCreateView registers the fragment as a network status listener, inflates the scroll view and
 * calls populate, which builds each row through skinViewForOptionItem and then pushes the current
 * network status into the network toggle. onClick dispatches on the enum stored in a view's tag,
 * either acting in place or starting an activity. onStatusChanged keeps the network toggle in step
 * with status changes until onDestroy unregisters the listener.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.OfflineModeController;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.view.OnOffSwitch;

public class OptionsFragment extends AbstractFragment implements DialogInterface.OnClickListener, NetworkStatusListener {

	/**
	 * Describes the options we have in our list
	 */
	private enum OptionsMenuItem {
		/**
		 * The flag decides whether a row gets a click listener and an arrow indicator; the two
		 * switch rows are not clickable themselves and are driven through their toggles instead.
		 */
		NETWORK_SWITCH(false),
		NOTIFICATIONS_SWITCH(false),
		LOGIN(true),
		FEEDBACK(true),
		RATE_THE_APP(true),
		ABOUT_US(true), 
		FAQ(true);

		private boolean isClickable;

		/**
		 * Initializes the OptionsMenuItem enum
		 * 
		 * @param isClickable shows if the item is clickable
		 */
		OptionsMenuItem(final boolean isClickable) {
			this.isClickable = isClickable;
		}

		/**
		 * Shows if the item is clickable
		 * 
		 * @return true if the item is clickable
		 */
		public boolean isClickable() {
			return isClickable;
		}
	}

	private LinearLayout mOptionItemsContainer;
	private UserSharedPreferences mPreferences;
	/**
	 * Set only when the NETWORK_SWITCH row is built and null otherwise, which onStatusChanged
	 * checks for.
	 */
	private OnOffSwitch mNetworkToggle;
	/**
	 * Set only when the NOTIFICATIONS_SWITCH row is built.
	 */
	private OnOffSwitch mNotificationsToggle;
	/**
	 * Constant names read from a resource; when non-empty they replace the default list and its
	 * order.
	 */
	private String[] mOptionItemsOverride;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Paired with the removal in onDestroy; onStatusChanged posts its work to the UI thread
		// whatever thread calls it.
		getNetworkManager().addStatusListener(this);
		// Read before populate, because the notifications row takes its initial checked state from
		// these preferences.
		mPreferences = DataController.getInstance().getUserSharedPreferences(getApplicationContext());

		TitleBarDecoration titleBarDecoration = new TitleBarDecoration();
		titleBarDecoration.setUpperText("");
		titleBarDecoration.setLowerText(getString(R.string.tabbar_name_options));
		decorateTitleBar(titleBarDecoration);

		final ScrollView scrollView = (ScrollView) inflate(inflater, R.layout.options_screen_layout, null);
		mOptionItemsContainer = (LinearLayout) scrollView.findViewById(R.id.OptionsScreen_ItemsContainer);
		mOptionItemsOverride = getResources().getStringArray(R.array.override_option_screen_items);

		setMainContentView(scrollView);
		populate();

		return mContentView;
	}

	public void onClick(final View view) {
		// Only views whose tag is an OptionsMenuItem dispatch; the two switch rows carry their
		// name as a String tag, so only their toggles, which are tagged with the enum, reach the
		// switch.
		Object tag = view.getTag();
		if (tag instanceof OptionsMenuItem) {
			Intent optionIntent = null;

			switch ((OptionsMenuItem) tag) {
			case FEEDBACK:
				DeviceInfo deviceInfo = null;
				if (DataController.getInstance() != null)
					deviceInfo = DataController.getInstance().getDeviceInfo(getApplicationContext());

				// The email body stays empty when no device info is available; otherwise it is the
				// client id label, a space and the hashed device id.
				String deviceIDString = "";
				if (deviceInfo != null)
					deviceIDString = getString(R.string.client_id) + " " + deviceInfo.getDeviceIdHash();

				final String[] emailAddresses = { getString(R.string.feedback_email_address) };
				// The subject is the feedback subject formatted with the version name, then a
				// space and the billing method's toString.
				final String subject = getActivity().getString(R.string.common_feedback_subject, getString(R.string.version_name)) + " "
						+ BillingFactory.getBillingMethod().toString();
				ActivityHelper.sendEmail(getActivity(), emailAddresses, subject, deviceIDString, null);
				break;
			case LOGIN:
				optionIntent = ActivityHelper.createLoginIntent(getActivity());
				optionIntent.putExtra("KEY_USAGE_TYPE", LoginFragment.UsageType.CommonLogin);
				break;
			case RATE_THE_APP:
				AppPrompter appPrompter = new AppPrompter(getActivity());
				appPrompter.handleGeneralRateDialog();
			break;
			case ABOUT_US:
				optionIntent = ActivityHelper.createAboutUsIntent(getActivity());
				break;
			case NETWORK_SWITCH:
				// Flips the status first, then reads the result back: NETWORK_UNAVAILABLE shows an
				// error, OFFLINE shows the offline warning, and any other result shows nothing.
				// The toggle's checked state is not set here; only onStatusChanged sets it.
				getNetworkManager().toggleStatus(getActivity());
				NetworkManagerInterface.Status status = getNetworkManager().getStatus(getActivity());
				if (status == NetworkManagerInterface.Status.NETWORK_UNAVAILABLE) {
					showError(getString(R.string.common_network_error));
				} else if (status == NetworkManagerInterface.Status.OFFLINE) {
					OfflineModeController.showOfflineWarning(getActivity());
				}
				break;
			case NOTIFICATIONS_SWITCH:
				if (mPreferences != null) {
					// Inverts the stored setting, saves it and mirrors it on the toggle. For
					// example, a stored true becomes false, which also shows the push notification
					// alert. Device registration is sent only while ONLINE, and nothing happens at
					// all when preferences are null.
					boolean enableNotifications = !mPreferences.areNotificationsEnabled();
					mPreferences.setNotificationsEnabled(enableNotifications);
					mNotificationsToggle.setChecked(enableNotifications);
	
					if (getNetworkManager().getStatus(getActivity()) == NetworkManagerInterface.Status.ONLINE) {
						APIManager.getInstance().reqisterDeviceAsync(getApplicationContext(), getLanguage());
					}
					
					if (!enableNotifications) {
						AppPrompter.showPushNotificationAlert(getActivity());
					}
					
					FlurryHelper.logNotificationsToggle(this, enableNotifications);
				}
				
				break;
			case FAQ:
				String title = getString(R.string.common_faq);
				optionIntent = ActivityHelper.createWebViewResoruceHtmlIntent(getActivity(), R.raw.help, title);
				break;
			}

			// Only LOGIN, ABOUT_US and FAQ set an intent; the other cases finish their work in
			// place.
			if (optionIntent != null) {
				startActivity(optionIntent);
			}
		}
	}

	/**
	 * Loads the options menu.
	 */
	private void populate() {
		// Override entries must be exact constant names, or valueOf throws
		// IllegalArgumentException. This path skips the enable_push_notification check, so a
		// listed NOTIFICATIONS_SWITCH is always shown.
		if (mOptionItemsOverride.length > 0) {
			for (String item : mOptionItemsOverride) {
				OptionsMenuItem tempItem = OptionsMenuItem.valueOf(item);
				
				mOptionItemsContainer.addView(skinViewForOptionItem(tempItem.toString(), tempItem.isClickable()));
			}
		}
		else {
			// Default path: every constant in declaration order, dropping the notifications row
			// when the push notification resource flag is false.
			for (OptionsMenuItem item : OptionsMenuItem.values()) {
				if (item == OptionsMenuItem.NOTIFICATIONS_SWITCH && 
						getResources().getBoolean(R.bool.enable_push_notification) == false)
					continue;
				
				mOptionItemsContainer.addView(skinViewForOptionItem(item.toString(), item.isClickable()));
			}
		}
		
		// Runs after the rows exist, so the network toggle starts in the current state; if that
		// row was not added, the toggle is null and the call changes nothing.
		onStatusChanged(getNetworkManager().getStatus(getActivity()));
	}

	/**
	 * Sets up the view of the single options item.
	 * 
	 * @param itemName the name of the item that corresponds to the relevant array item
	 * @param isClickable indicates whether the item is clickable or not
	 * @return the skinned item
	 */
	private View skinViewForOptionItem(final String itemName, boolean isClickable) {
		View optionItemView = inflate(getLayoutInflater(), R.layout.options_screen_item, null);

		// Common options
		ImageView iconView = (ImageView) optionItemView.findViewById(R.id.OptionsScreenItemView_Icon);
		TextView title = (TextView) optionItemView.findViewById(R.id.OptionsScreenItemView_Title);

		// Clickable rows show the arrow and send taps to onClick; the others are disabled and get
		// no listener.
		if (isClickable) {
			View nextActivityIndicator = optionItemView.findViewById(R.id.OptionsScreenItem_IndicatorRight);
			nextActivityIndicator.setVisibility(View.VISIBLE);

			optionItemView.setOnClickListener(this);
		} else {
			optionItemView.setEnabled(false);
		}

		// Matches the name against the constants one by one; an unmatched name keeps the inflated
		// defaults and gets no tag, so taps on it are ignored.
		if (itemName.equals(OptionsMenuItem.LOGIN.toString())) {
			iconView.setImageResource(R.drawable.options_icon_login);
			title.setText(R.string.login);
			optionItemView.setTag(OptionsMenuItem.LOGIN);
		} else if (itemName.equals(OptionsMenuItem.ABOUT_US.toString())) {
			iconView.setImageResource(R.drawable.options_item_about);
			title.setText(getString(R.string.about_dialog_title));
			optionItemView.setTag(OptionsMenuItem.ABOUT_US);
		} else if (itemName.equals(OptionsMenuItem.FEEDBACK.toString())) {
			iconView.setImageResource(R.drawable.options_icon_feedback);
			title.setText(R.string.poi_detail_feedback_subject);
			optionItemView.setTag(OptionsMenuItem.FEEDBACK);
		} else if (itemName.equals(OptionsMenuItem.NETWORK_SWITCH.toString())) {				
			title.setText(getString(R.string.options_item_network));
			optionItemView.setTag(OptionsMenuItem.NETWORK_SWITCH.toString());
			iconView.setImageResource(R.drawable.options_item_network);

			mNetworkToggle = (OnOffSwitch) optionItemView.findViewById(R.id.OptionsScreenItemView_ToggleButton);
			mNetworkToggle.setOnClickListener(this);
			mNetworkToggle.setTag(OptionsMenuItem.NETWORK_SWITCH);
			mNetworkToggle.setVisibility(View.VISIBLE);
		} else if (itemName.equals(OptionsMenuItem.RATE_THE_APP.toString())) {
			iconView.setImageResource(R.drawable.options_item_rate);
			title.setText(R.string.app_prompt_dialog_general_rate_title);
			optionItemView.setTag(OptionsMenuItem.RATE_THE_APP);
		} else if (itemName.equals(OptionsMenuItem.NOTIFICATIONS_SWITCH.toString())) {				
			title.setText(getString(R.string.options_item_notifications));
			optionItemView.setTag(OptionsMenuItem.NOTIFICATIONS_SWITCH.toString());
			iconView.setImageResource(R.drawable.options_icon_notifications);
			mNotificationsToggle = (OnOffSwitch) optionItemView.findViewById(R.id.OptionsScreenItemView_ToggleButton);
			mNotificationsToggle.setOnClickListener(this);
			mNotificationsToggle.setTag(OptionsMenuItem.NOTIFICATIONS_SWITCH);
			mNotificationsToggle.setTextOn(getString(R.string.common_on));
			mNotificationsToggle.setTextOff(getString(R.string.common_off));
			// The initial checked state comes from stored preferences, so mPreferences must
			// already be set.
			mNotificationsToggle.setChecked(mPreferences.areNotificationsEnabled());
			mNotificationsToggle.setVisibility(View.VISIBLE);
		} else if (itemName.equals(OptionsMenuItem.FAQ.toString())) {
			title.setText(getString(R.string.common_faq));
			iconView.setImageResource(R.drawable.options_item_faq);
			optionItemView.setTag(OptionsMenuItem.FAQ);
		}

		return optionItemView;
	}
	
	@Override
	public void onStatusChanged(final NetworkManagerInterface.Status newStatus) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mNetworkToggle != null) {
					// The toggle is checked for ONLINE and SYNC and unchecked otherwise. Its text
					// changes only for OFFLINE and ONLINE; for example, SYNC checks the switch but
					// keeps the previous label.
					mNetworkToggle.setChecked(newStatus == NetworkManagerInterface.Status.ONLINE || newStatus == NetworkManagerInterface.Status.SYNC);
					
					switch (newStatus) {
						case OFFLINE:
							mNetworkToggle.setText(R.string.tabbar_name_offline);
							break;
						case ONLINE:
							mNetworkToggle.setText(R.string.tabbar_name_online);
							break;
						default:
							break;
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before super so the network manager stops calling onStatusChanged on this
		// fragment.
		getNetworkManager().removeStatusListener(this);
		super.onDestroy();
	}
	
	/**
	 * The host activity hands results to this tab, so they are not sent back to it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
