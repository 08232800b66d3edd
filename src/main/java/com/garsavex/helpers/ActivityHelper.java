package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.activities.AugmentedRealityActivity;
import com.garsavex.activities.CoverFlowActivity;
import com.garsavex.activities.DataManagementActivity;
import com.garsavex.activities.DayPlannerActivity;
import com.garsavex.activities.DayPlannerAddDayActivity;
import com.garsavex.activities.DayPlannerDayActivity;
import com.garsavex.activities.DayPlannerDayEditActivity;
import com.garsavex.activities.DayPlannerEditActivity;
import com.garsavex.activities.DayPlannerSSCActivity;
import com.garsavex.activities.FacebookFollowFriendsActivity;
import com.garsavex.activities.ForgotPasswordActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.LoginActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PurchaseWebViewActivity;
import com.garsavex.activities.ServerSideChapterActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.or.ResultSet;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * This is a static-only factory for navigation intents plus a few related helpers; the private
 * constructor prevents instantiation. Extra keys are plain strings that each target must read with
 * exactly the same spelling.
 */
public class ActivityHelper {

	/**
	 * This is the upper bound for the strict comparison in isAugmentedRealityAvailable, in
	 * whatever units LocationManager.calculateDistance returns.
	 */
	private static final int MAX_DISTANCE_AR_VIEWER = 50000;

	/**
	 * Default ctor.
	 */
	private ActivityHelper() {

	}

	/**
	 * Creates an intent to switch to the coverflow activity.
	 * 
	 * @param parentContext
	 *            the current context.
	 * @return the create intent.
	 */
	public static Intent createCoverflowIntent(Context parentContext, int selectedGuideId, int selectedTripId) {
		Intent retVal = new Intent();
		retVal.setClass(parentContext, CoverFlowActivity.class);
		retVal.putExtra("MainCoverFlowActivity_Key_GuideSelectedId", selectedGuideId);
		retVal.putExtra("MainCoverFlowActivity_Key_TripSelectedId", selectedTripId);
		// CLEAR_TOP finishes any activities above an existing CoverFlowActivity in the task
		// instead of stacking a second copy.
		retVal.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return retVal;
	}

	/**
	 * Creates an intent to switch to the coverflow activity.
	 * 
	 * This method depends on the value of R.bool.guidelist_show_coverflow it will return an intent for showing the
	 * coverflow or the default guide list.
	 * 
	 * @param activity
	 *            the calling activity.
	 * @param selectedGuide
	 *            the guide that should be opened after redirection to the main guide list
	 * @return the create intent.
	 */
	public static Intent createCoverflowIntent(IActivity activity, Guide selectedGuide) {
		Intent intent = null;
		// When guidelist_show_coverflow is true, the MyGuides tab opens and selectedGuide is never
		// read. Only the false branch dereferences it.
		if (activity.getActivity().getResources().getBoolean(R.bool.guidelist_show_coverflow)) {
			intent = createMainTabIntent(activity, "MyGuides");
		} else {
			// show coverflow directly
			int selectedGuideId = selectedGuide.getLocationId();
			Log.d("garsavex", "DDEBUG: coverflow - selected guide to open: " + selectedGuideId);
			intent = createCoverflowIntent(activity.getActivity(), selectedGuide.getLocationId(),
					selectedGuide.getTripId());
		}

		return intent;
	}

	/**
	 * Creates the intent to go to a given tab in the MainActivity.
	 * 
	 * @param activity
	 *            the activity that calls the method.
	 * @param tabIdentificator
	 *            the identificator / name of a tab to start.
	 * @return the created intent.
	 * 
	 * @see MainActivity
	 */
	private static Intent createMainTabIntent(IActivity activity, String tabIdentificator) {
		Intent retVal = new Intent();
		retVal.setClass(activity.getActivity(), MainActivity.class);
		// The extra holds a tab name as a String; the callers pass "MyGuides", "SearchGuides" or
		// "FavouritePlaces".
		retVal.putExtra("AbstractTabActivityKey_SelectedTabIndex", tabIdentificator);
		// CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity through onNewIntent
		// rather than recreating it, so the tab extra reaches that instance.
		retVal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return retVal;
	}

	/**
	 * Gets the intent for my guides tab.
	 * 
	 * @param activity
	 *            the activity that requests the intent.
	 * @return the intent to switch to the tab.
	 */
	public static Intent createMyGuidesIntent(IActivity activity) {
		return createMainTabIntent(activity, "MyGuides");
	}

	/**
	 * Gets the intent for the search tab.
	 * 
	 * @param activity
	 *            the activity that requests the intent.
	 * @return the intent to switch to the tab.
	 */
	public static Intent createAllGuidesIntent(IActivity activity) {
		return createMainTabIntent(activity, "SearchGuides");
	}

	/**
	 * Gets the intent for the favorites tab.
	 * 
	 * @param activity
	 *            the activity that requests the intent.
	 * @return the intent to switch to the tab.
	 */
	public static Intent createFavoritesIntent(IActivity activity) {
		return createMainTabIntent(activity, "FavouritePlaces");
	}

	/**
	 * Creates a google play intent.
	 * 
	 * @param context
	 *            the context.
	 * @return the intent.
	 */
	public static Intent createPlayStoreIntent(Context context) {
		return createPlayStoreIntent(context, context.getResources().getString(R.string.java_package));
	}

	/**
	 * Creates a google play intent for a given package.
	 * 
	 * @param context
	 *            the context.
	 * @param package_name
	 *            the name of the package.
	 * @return the google play intent.
	 */
	public static Intent createPlayStoreIntent(Context context, String package_name) {
		Intent retVal = null;
		String googleUrl = context.getResources().getString(R.string.app_store_app_link);
		// The package name is appended to app_store_app_link with no separator, so that string
		// must end exactly where the package id begins.
		retVal = createExternalUrlIntent(googleUrl + package_name);
		return retVal;
	}

	/**
	 * Executes a pre-built intent that will redirect to the google play store.
	 * 
	 * This method is here so that displaying an error dialog is needed only once for all places app wants to redirect
	 * to google play.
	 * 
	 * @param intent
	 * @param activity
	 */
	public static void executePlayStoreIntent(Intent intent, Activity activity) {
		// Any failure, e.g. ActivityNotFoundException when no app handles the store link, is
		// turned into the shared error dialog.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			ViewHelper.showInfo(activity.getResources().getString(R.string.common_error),
					activity.getResources().getString(R.string.common_dialog_cannot_open_play_store_text), activity);
		}
	}

	/**
	 * Parses guide and ssc data from an intent.
	 * 
	 * @param intent
	 *            the incoming intent.
	 * @param context
	 *            the calling context.
	 * @return an array with two elements: Guide and ServerSideChapter; elements that could not be parsed keep the
	 *         given values.
	 */
	public static Object[] parseIntentData(Intent intent, Context context, Guide guide, ServerSideChapter parentChapter) {
		// Slot 0 always holds the Guide and slot 1 the ServerSideChapter, either of which may be
		// null. Callers cast by position.
		Object[] ret = { guide, parentChapter };

		Uri data = intent.getData();
		if (data != null) {
			// replace a geo: prefix with http, so the query is parsed correctly
			data = Uri.parse(data.toString().replaceFirst("^geo:.*\\?", "http://www.garsavex.com?"));
			try {
				if (guide == null) {
					// A missing or non-numeric parameter throws here and ends the whole try block.
					// Every slot not yet filled keeps the value passed in.
					int guideId = Integer.parseInt(data.getQueryParameter("guideId"));
					int tripId = Integer.parseInt(data.getQueryParameter("tripId"));
					Language language = Language.valueOf(data.getQueryParameter("language"));
					DatabaseManager databaseManager = DatabaseManager.connectedInstance(context.getApplicationContext(),
							null);
					guide = databaseManager.getGuide(guideId, tripId, language);
					ret[0] = guide;
				}

				// This runs after the guide block because the chapter lookup needs the guide's
				// location id and language, which may come from the guide just loaded. If the
				// guide is still null here, the lookup throws and ret[1] keeps the value passed
				// in.
				if (parentChapter == null) {
					int locationId = Integer.parseInt(data.getQueryParameter("locationId"));
					DatabaseManager databaseManager = DatabaseManager.connectedInstance(context.getApplicationContext(),
							null);
					ResultSet<ServerSideChapter> rs = databaseManager.getAllParentChapters(locationId,
							guide.getLocationId(), guide.getLanguage());
					// Only the first parent chapter is used; any further rows are ignored.
					ret[1] = rs.first();
					rs.close();
				}

			} catch (Exception e) {
				Log.e("garsavex", "could not parse intent data", e);
			}
		}

		return ret;
	}

	/**
	 * Gets the current selected language.
	 * 
	 * @param resources
	 *            the resource objects (from current context).
	 * @return the current language.
	 */
	public static final Language getLanguage(Resources resources) {
		// Resolution order is the device locale, then force_language if that string is non-empty,
		// then a check against languages_enabled by exact match on getKey(). A parseable key
		// outside the list falls back to the first listed entry. A key that Language.valueOf
		// rejects at either step falls back to Language.values()[0] instead.
		Language retVal = null;
		String lang = resources.getConfiguration().locale.getLanguage();

		// check for hard override
		if (resources.getString(R.string.force_language).length() != 0) {
			lang = resources.getString(R.string.force_language);
		}

		if (lang != null) {
			try {
				retVal = Language.valueOf(lang);

				// check we are in supported language list
				if (resources.getString(R.string.languages_enabled).length() > 0) {
					boolean langSupported = false;
					// split(",") keeps surrounding spaces, so entries must be written without
					// them, e.g. "de,en" and not "de, en".
					String[] supportedLanguages = resources.getString(R.string.languages_enabled).split(",");
					for (String l : supportedLanguages) {
						if (l.equals(retVal.getKey())) {
							langSupported = true;
							break;
						}
					}

					if (langSupported == false) {
						// The first listed entry must itself be a valid Language name, otherwise
						// the catch below replaces it with the enum default.
						retVal = Language.valueOf(supportedLanguages[0]);
					}
				}
			} catch (Exception e) {
				retVal = null;
			}
		}

		if (retVal == null) {
			// set default language (first in enum values)
			retVal = Language.values()[0];
		}

		return retVal;
	}

	/**
	 * Sets the default language.
	 * 
	 * @param resources
	 *            the resources from the current activity / application.
	 * @param lang
	 *            the language key.
	 */
	public static void setLanguage(Resources resources, String lang) {
		// This is read only for the log line; the new language does not depend on it.
		Language currentLanguage = getLanguage(resources);
		Log.d("garsavex", "Language currently set to : " + currentLanguage.getKey());

		Language newLanguage = currentLanguage;
		if (lang.equals("") == false) {
			try {
				// An unknown key returns before anything is changed, so the previous locale stays
				// in effect.
				newLanguage = Language.valueOf(lang);
			} catch (Exception e) {
				// wrong language selected to override
				Log.w("garsavex", "Invalid force_language string: " + resources.getString(R.string.force_language));
				return;
			}
		}

		Locale locale = new Locale(newLanguage.getKey());
		// Both the JVM default locale and the resource configuration are switched, so resource
		// lookups and Locale-dependent formatting agree.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());

		Log.d("garsavex", "Set language to : " + newLanguage.getKey());
	}

	/**
	 * Creates an intent to switch to show an address / location.
	 * 
	 * The destination (map activity vs ar activity) depends on distance from current guide.
	 * 
	 * @param context
	 *            the context
	 * @param parentChapter
	 *            the current ssc.
	 * @param location
	 *            the location to show (default (map) or ar activity).
	 * @param address
	 *            the address to show.
	 * @return the intent for map or ar activity.
	 */
	public static Intent createAddressViewIntent(
			Context context,
			Guide guide,
			ServerSideChapter parentChapter,
			Location location,
			String address) {
		Intent intent = null;

		// With AR available, an implicit ACTION_VIEW intent is built and resolved by its data and
		// type. Otherwise the intent targets MapActivity explicitly.
		if (isAugmentedRealityAvailable(context, guide)) {
			// open ar
			intent = new Intent(Intent.ACTION_VIEW);

		} else {
			// open normal map activity
			intent = new Intent(context, MapActivity.class);
		}

		// A position of exactly 0,0 is treated as having no coordinates. The address text goes
		// into the q parameter of a geo: URI at zoom 15.
		if (location.getLatitude() == 0 && location.getLongitude() == 0) {
			// no coordinates for location - just show address via maps
			StringBuffer url = new StringBuffer("geo:");
			url.append("0,0?z=15&q=").append(address);
			intent.setData(Uri.parse(url.toString()));
		} else {
			// coordinates for location - build garsavex link
			StringBuffer url = new StringBuffer(context.getString(R.string.intent_schema));
			// These query keys (locationId, guideId, tripId, language) are the ones
			// parseIntentData reads back, so a rename must happen on both sides. The language
			// value is parsed there with Language.valueOf.
			url.append("://www.garsavex.com/poi").append("?").append("locationId").append("=")
					.append(location.getLocationId()).append("&").append("guideId").append("=")
					.append(parentChapter.getGuideId()).append("&").append("tripId").append("=")
					.append(parentChapter.getTripId()).append("&").append("language").append("=")
					.append(parentChapter.getLanguage().toString());

			// setDataAndType is needed because setData alone clears any type. Resolution can then
			// match on intent_mime_type_poi as well as the scheme.
			intent.setDataAndType(
					Uri.parse(url.toString()),
					context.getString(R.string.intent_mime_type_poi));

		}
		// The guide extra is added in every branch, including the plain geo: case.
		intent.putExtra("current_guide", guide);

		return intent;
	}

	/**
	 * Creates an intent to switch to a web view activity containing a given url.
	 * 
	 * @param context
	 *            the current context.
	 * @param htmlFilePath
	 *            the html file path.
	 * @param title
	 *            the title of the view.
	 * @return the created intent.
	 */
	public static Intent createWebViewUrlIntent(Context context, String htmlFilePath, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webview_url", htmlFilePath);
		intent.putExtra("webview_title", title);

		return intent;
	}

	/**
	 * Creates a purchase confirmation intent.
	 * 
	 * @param context
	 *            the context that creates the intent.
	 * @param htmlFilePath
	 *            the html file path.
	 * @param title
	 *            the title.
	 * @param itemToPurchase
	 *            the item that is being purchased.
	 * @return the created intent.
	 */
	public static Intent createPurchaseWebViewUrlIntent(
			Context context,
			String htmlFilePath,
			String title,
			PurchasableItem itemToPurchase) {
		Intent intent = new Intent(context, PurchaseWebViewActivity.class);
		intent.putExtra("webview_url", htmlFilePath);
		intent.putExtra("webview_title", title);
		intent.putExtra("purchasable_item_key", itemToPurchase);

		return intent;
	}

	/**
	 * Creates intent to show the about dialog.
	 * 
	 * @param context
	 *            the current context.
	 * @return the intent.
	 */
	public static Intent createAboutUsIntent(Context context) {
		Intent intent = createWebViewResoruceHtmlIntent(context, R.raw.aboutus, context
				.getResources().getString(R.string.about_dialog_title));
		String server = context.getString(R.string.network_garsavex_host);
		// The first format argument is the version name, the version code in parentheses, and the
		// billing method. The second is "DEVEL" when the server host contains "devel", otherwise
		// an empty string.
		String versionNumber = String.format(context
				.getResources().getString(R.string.about_dialog_text),
				context.getResources().getString(R.string.version_name) + " ("
						+ context.getResources().getString(R.integer.version_code) + ")  "
						+ BillingFactory.getBillingMethod().toString(),
				server.contains("devel") ? "DEVEL" : "");
		// The placeholder text and its replacement are sent as a pair under the needle and
		// replacement keys.
		intent.putExtra("webview_replace_string_needle",
				context.getResources().getString(R.string.aboutus_version_number_placeholder));
		intent.putExtra("webview_replace_string_replacement",
				versionNumber);
		return intent;
	}

	/**
	 * Creates an intent to switch to a web view activity containing html code from resource.
	 * 
	 * @param context
	 *            the current context.
	 * @param resourceHtml
	 *            the raw resource id of the html file.
	 * @param title
	 *            the title of the view.
	 * @return the created intent.
	 */
	public static Intent createWebViewResoruceHtmlIntent(Context context, int resourceHtml, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webview_resource_html", resourceHtml);
		intent.putExtra("webview_title", title);

		return intent;
	}

	/**
	 * Creates an intent to switch to a web view activity containing html code.
	 * 
	 * @param context
	 *            the current context.
	 * @param content
	 *            the html content (as string).
	 * @param title
	 *            the title of the view.
	 * @return the created intent.
	 */
	public static Intent createWebViewContentIntent(Context context, String content, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webview_content", content);
		intent.putExtra("webview_title", title);

		return intent;
	}

	/**
	 * Creates an intent to send an e-mail.
	 * 
	 * @param recipient
	 *            the recipient e-mail address (may be null).
	 * @param subject
	 *            the subject.
	 * @param body
	 *            the body.
	 * @return the intent.
	 */
	public static Intent createEmailIntent(String recipient, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		// A null recipient leaves EXTRA_EMAIL unset rather than sending an array that holds a null
		// entry.
		if (recipient != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { recipient });
		}

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		return emailIntent;
	}

	/**
	 * Creates an intent that redirects to an external URL.
	 * 
	 * @param url
	 *            the url to which to redirect.
	 * @return the created intent.
	 */
	public static Intent createExternalUrlIntent(String url) {
		Intent extUrlIntent = new Intent(Intent.ACTION_VIEW);
		extUrlIntent.setData(Uri.parse(url));
		return extUrlIntent;
	}

	/**
	 * Creates an intent to show the day planner activity.
	 * 
	 * @param context
	 *            the context that requests the intent creation.
	 * @param selectedGuide
	 *            the guide for which the day planner should be shown.
	 * @return the create intent.
	 */
	public static Intent createDayPlannerActivityIntent(Context context, Guide selectedGuide) {
		Intent intent = new Intent(context, DayPlannerActivity.class);
		intent.putExtra("DayPlannerFragment_Guide", selectedGuide);
		return intent;
	}

	/**
	 * Creates an intent to show the day planner edit activity.
	 * 
	 * @param context
	 *            the context that requests the intent creation.
	 * @param selectedGuide
	 *            the guide for which the day planner day edit fragment should be shown.
	 * @param singleDay
	 *            true if a single day should be created (add existing ssc pois to single date), false if the user can
	 *            create multiple days
	 * @return the create intent.
	 */
	public static Intent createDayPlannerEditActivityIntent(Context context, Guide selectedGuide, boolean singleDay) {
		Intent intent = new Intent(context, DayPlannerEditActivity.class);
		intent.putExtra("DayPlannerEditFragment_Guide", selectedGuide);
		intent.putExtra("DayPlannerEditFragment_AddSingleDay", singleDay);
		return intent;
	}

	/**
	 * Creates an intent to show the day planner add day activity.
	 * 
	 * @param context
	 *            the context that requests the intent creation.
	 * @param selectedGuide
	 *            the guide for which the day planner add day fragment should be shown.
	 * @return the create intent.
	 */
	public static Intent createDayPlannerAddDayActivityIntent(Context context, Guide selectedGuide) {
		Intent intent = new Intent(context, DayPlannerAddDayActivity.class);
		intent.putExtra("DayPlannerAddDayFragment_Guide", selectedGuide);
		return intent;
	}

	/**
	 * Creates an intent to show the day planner day activity.
	 * 
	 * @param context
	 *            the context that requests the intent creation.
	 * @param selectedGuide
	 *            the guide for which the day planner day should be shown.
	 * @param poiList
	 *            the poi list displayed in the Day planner.
	 * @return the create intent.
	 */
	public static Intent createDayPlannerDayActivityIntent(Context context, Guide selectedGuide, PoiList poiList) {
		Intent intent = new Intent(context, DayPlannerDayActivity.class);
		intent.putExtra("DayPlannerFragment_Guide", selectedGuide);
		intent.putExtra("DayPlannerFragment_PoiList", poiList);
		return intent;
	}

	/**
	 * Creates an intent to show the Day planner day edit activity.
	 * 
	 * @param context
	 *            the context that requests the intent creation.
	 * @param selectedGuide
	 *            the guide for which the day planner day edit fragment should be shown.
	 * @param poiList
	 *            the poi list displayed in the Day planner.
	 * @return the create intent.
	 */
	public static Intent createDayPlannerDayEditActivityIntent(Context context, Guide selectedGuide, PoiList poiList) {
		Intent intent = new Intent(context, DayPlannerDayEditActivity.class);
		intent.putExtra("DayPlannerDayEditFragment_Guide", selectedGuide);
		intent.putExtra("DayPlannerDayEditFragment_PoiList", poiList);
		return intent;
	}

	/**
	 * Creates an intent to redirect to the day planner pois list.
	 * 
	 * @param context
	 *            the context that creates the intent.
	 * @param selectedGuide
	 *            currently selected guide.
	 * @param poiList
	 *            poi list with data to display.
	 * @return the create intent.
	 */
	public static Intent createDayPlannerSSCActivityIntent(Context context, Guide selectedGuide, PoiList poiList) {
		Intent intent = new Intent(context, DayPlannerSSCActivity.class);
		// The guide travels under the ServerSideChapterActivity key, while the list uses a
		// DayPlannerSSCFragment key. The receiving side must read these exact strings.
		intent.putExtra("ServerSideChapterActivity__Key_GUIDE", selectedGuide);
		intent.putExtra("DayPlannerSSCFragment_PoiList", poiList);
		return intent;
	}

	/**
	 * Creates an intent to open activity that allows to reset the password for user.
	 * 
	 * @param context
	 *            the context.
	 * @return intent.
	 */
	public static Intent createForgotPasswordIntent(Context context) {
		Intent intent = new Intent(context, ForgotPasswordActivity.class);
		return intent;
	}

	/**
	 * Creates an intent to follow users from facebook as friends.
	 * 
	 * @param context
	 *            the context.
	 * @param friends
	 *            the friends that might be followed.
	 * @return the created intent.
	 */
	public static Intent createFacebookFollowFriendsIntent(
			Context context,
			ArrayList<FacebookUserInfo> friends) {
		Intent intent = new Intent(
				context,
				FacebookFollowFriendsActivity.class);
		intent.putExtra("INTENT_FRIENDS_IDS", friends);
		return intent;
	}

	/**
	 * Creates an intent to manage data.
	 * 
	 * @param context
	 *            the context.
	 * @param selectedGuide
	 *            the selected guide.
	 * @param guideName
	 *            the selected guide name.
	 * @return the created intent.
	 */
	public static Intent createDataManagementIntent(
			Context context,
			Guide selectedGuide,
			String guideName) {
		Intent intent = new Intent(
				context,
				DataManagementActivity.class);
		intent.putExtra("DataMgmt_Guide", selectedGuide);
		intent.putExtra("DataMgmt_GuideName", guideName);

		return intent;
	}

	/**
	 * Creates an intent to start login activity as the first displayed activity.
	 * 
	 * @param context
	 *            the context.
	 * @return the intent.
	 */
	public static Intent createLoginIntent(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// The enum value travels as a Serializable extra.
		intent.putExtra("KEY_USAGE_TYPE", LoginFragment.UsageType.FirstDisplayedActivity);
		return intent;
	}

	/**
	 * Checks if the augmented reality view is available or too far.
	 * 
	 * @param context
	 *            the activity context.
	 * @param guide
	 *            the handled guide from which distance should be calculated.
	 * @return true if ar can be opened (is close).
	 */
	public static boolean isAugmentedRealityAvailable(Context context, Guide guide) {
		// check distance - check nearest POI
		Location nearestPOI =
				LocationManager.calculateNextPOI(
						DataController.getInstance().getLocationManager().getLastKnownLocation(
								context),
						guide.getLocations());

		// The comparison is strictly less than, so a nearest POI exactly at the limit counts as
		// too far.
		return LocationManager.calculateDistance(nearestPOI) < MAX_DISTANCE_AR_VIEWER;
	}

	/**
	 * Starts the AR viewer when possible, otherwise it will show an info dialog.
	 * 
	 * @param context
	 *            the caller activity.
	 * @param parentChapter
	 *            the current server side chapter.
	 * @param guide
	 *            the guide in which the server side chapter is contained.
	 * @return true when the AR viewer was started, false otherwise.
	 */
	public static boolean startAugmentedRealityViewer(
			Context context,
			ServerSideChapter parentChapter,
			Guide guide) {
		Intent intent = new Intent(context, AugmentedRealityActivity.class);
		intent.putExtra("server_side_chapter", parentChapter);
		intent.putExtra("current_guide", guide);

		// The intent is built first but started only when the nearest POI is in range. Otherwise
		// the distance dialog is shown and false is returned.
		if (isAugmentedRealityAvailable(context, guide)) {
			context.startActivity(intent);

		} else {
			// distance to closest poi is too high, show info dialog and cancel opening the activity
			ViewHelper.showInfo(
					context.getString(R.string.ar_distance_dialog_title),
					context.getString(R.string.ar_distance_dialog_text),
					context);

			return false;
		}

		return true;
	}

	/**
	 * Runs a method that should show external link after confirming data requirements.
	 * 
	 * This method will run the func directly when not offline, otherwise after "Yes" by the user.
	 * 
	 * @param context
	 *            the current context.
	 * @param func
	 *            the function to run after confirmation.
	 */
	public static void runShowExternalLinkWarning(Context context, final Callable<Void> func) {
		NetworkManagerInterface.Status status = NetworkManager.getInstance(context).getStatus(context);
		// Only the OFFLINE status asks first; every other status runs func at once. Exceptions
		// from func are printed and swallowed in both paths.
		if (status == NetworkManagerInterface.Status.OFFLINE) {
			ViewHelper.showQuestion(null, context.getString(R.string.offline_link_warning),
					context.getString(R.string.dialog_ok),
					context.getString(R.string.dialog_no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Only the positive button runs func; the negative button does
							// nothing.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								try {
									func.call();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					},
					context);
		} else {
			try {
				func.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates an intent to open the default ssc view for the guide.
	 * 
	 * @param context
	 *            the context.
	 * @param selectedGuide
	 *            the guide that should be shown.
	 * @param sortOption
	 *            the sort option for the shown chapter.
	 * @return the create intent.
	 */
	public static Intent createServerSideChapterIntent(
			Context context,
			Guide selectedGuide,
			SortItem.SortOptions sortOption) {
		Intent intent = new Intent(context, ServerSideChapterActivity.class);
		intent.putExtra("ServerSideChapterActivity__Key_GUIDE", selectedGuide);

		// Only with this flag set is the guide's first chapter opened directly, and only then is
		// sortOption passed on. getServerSideChapters() must be non-empty here, or get(0) throws.
		if (context.getResources().getBoolean(R.bool.skip_top_level_chapter_inside_guide_navigation) == true) {
			ServerSideChapter guideChapter = selectedGuide.getServerSideChapters().get(0);
			intent.putExtra("ServerSideChapterActivity__Key_NextSSC_TO_SHOW", guideChapter);
			intent.putExtra("ServerSideChapterActivity__Order_Type", sortOption);
		}

		return intent;
	}

	/**
	 * Sends an email with a given subject and text and a single image as attachment.
	 * 
	 * @param activity
	 *            the calling (parent) activity.
	 * @param emailAddresses
	 *            an array with the to- addresses to which the email should be addressed to.
	 * @param subject
	 *            the subject of the email.
	 * @param text
	 *            the (html) text of the email.
	 * @param imageAttachmentURI
	 *            the URI to the image that should be attached (or null if no attachement is needed).
	 */
	@SuppressLint("DefaultLocale")
	public static void sendEmail(
			Activity activity,
			String emailAddresses[],
			String subject,
			String text,
			Uri imageAttachmentURI) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");

		if (emailAddresses != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
		}

		if (subject != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}

		if (text != null) {
			// Html.fromHtml turns the HTML into styled text for EXTRA_TEXT, matching the text/html
			// type set above.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		}

		if (imageAttachmentURI != null) {
			// Append image to email
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageAttachmentURI);
		}

		// Force GMail usage if available.
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		// find GMail
		ResolveInfo best = null;
		// The last match wins: a package ending in ".gm" or a class name containing "gmail".
		// toLowerCase uses the default locale, which the DefaultLocale suppression covers.
		for (ResolveInfo info : matches) {
			if ((info.activityInfo.packageName.endsWith(".gm"))
					|| (info.activityInfo.name.toLowerCase().contains("gmail"))) {
				best = info;
			}
		}

		// Show only gmail to force that gmail will be used.
		if (best != null) {
			// Setting the class makes the intent explicit, so no chooser is shown. With no match,
			// the system resolves the intent normally.
			emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		}

		// Nothing is caught here. If no app accepts the intent, startActivity throws
		// ActivityNotFoundException to the caller.
		activity.startActivity(emailIntent);

	}
}
