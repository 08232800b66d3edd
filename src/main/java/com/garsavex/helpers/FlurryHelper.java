/*
 * Collects analytics parameters into ordered string maps and sends each map as one FlurryAgent
 * event. Most public log methods follow the same path: create a LinkedHashMap, fill it through the
 * private add helpers (language, SIM country, login, network, launch screen, guide, point of
 * interest, package deal), then log it under the name of a FlurryEvent constant. onAppStart and
 * onViewChange instead take their keys from string resources and read DataController,
 * NetworkManager and the guide database directly. The only state kept by the class is the static
 * suffix used to shorten in-app product ids.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.garsavex.DataController;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.login.LoginFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.LocationType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class we use to interact with {@link FlurryAgent}.
 * 
 * This class provides convenience methods for all the events we log in the
 * application.
 */
public class FlurryHelper {

	/**
	 * Used only by addBasicGuideParams: a product id whose last dot-separated part contains this
	 * text is named by the part before it.
	 */
	private static String BASIC_GUIDE_SUFFIX = "basic";

	/**
	 * Logs the event of app launch.
	 * 
	 * @param context
	 */
	public static void onAppStart(Context context) {
		// A LinkedHashMap keeps insertion order, so the parameters reach logEvent in the order
		// they are put here.
		Map<String, String> startAppMap = new LinkedHashMap<String, String>();
		DataController dcInstance = DataController.getInstance();
		DeviceInfo deviceInfo = null;

		// Notification and rating flags are added only when both a context and the DataController
		// singleton are present; otherwise the event goes out without them.
		if (context != null && dcInstance != null) {
			if (dcInstance.getUserSharedPreferences(context) != null) {
				startAppMap.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(dcInstance
						.getUserSharedPreferences(context.getApplicationContext()).areNotificationsEnabled()));
			}

			deviceInfo = DataController.getInstance().getDeviceInfo(context);

			// The rating flag is looked up for the version name read from resources, so its value
			// depends on the running version.
			startAppMap.put(FlurryParameter.HAS_ALREADY_RATED.toString(),
					String.valueOf(DataController.getInstance().getUserSharedPreferences(context)
							.getAppPromptAlreadyRated(context.getString(R.string.version_name))));
		}

		// The Flurry user id is set to the device id hash only when device info could be read.
		if (deviceInfo != null) {
			FlurryAgent.setUserId(deviceInfo.getDeviceIdHash());
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkManager networkManager = NetworkManager.getInstance(context.getApplicationContext());

		// Starts at zero so that, if counting fails, the exception is printed and swallowed and
		// the event still reports 0 for every purchase state.
		int[] guideStatesArray = new int[] { 0, 0, 0 };
		try {
			guideStatesArray = getNumberOfGuidePurchaseStates(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The carrier code and name come from the SIM via TelephonyManager.
		startAppMap.put(context.getString(R.string.flurry_event_appstart_carrierID), telephonyManager.getSimOperator());
		startAppMap
				.put(context.getString(R.string.flurry_event_appstart_carrierName), telephonyManager.getSimOperatorName());
		// The array order is basic, preview, premium, so premium is read from index 2 and basic
		// from index 0, matching getNumberOfGuidePurchaseStates.
		startAppMap.put(context.getString(R.string.flurry_event_appstart_numberOfPREMIUMGuides),
				String.valueOf(guideStatesArray[2]));
		startAppMap.put(context.getString(R.string.flurry_event_appstart_numberOfFREEPREVIEWGuides),
				String.valueOf(guideStatesArray[1]));
		startAppMap.put(context.getString(R.string.flurry_event_appstart_numberOfBASICGuides),
				String.valueOf(guideStatesArray[0]));
		// The online state is logged by enum name, for example the status constant returned by
		// NetworkManager for this context.
		startAppMap.put(context.getString(R.string.flurry_event_appstart_onlineState), networkManager
				.getStatus(context).name());
		startAppMap.put(context.getString(R.string.flurry_event_appstart_language), ActivityHelper.getLanguage(
				context.getResources()).getKey());

		FlurryAgent.logEvent(context.getString(R.string.flurry_event_appstart), startAppMap);
	}

	/**
	 * Logs the same appstart event again, so the values at app end refresh those sent at start.
	 */
	public static void onEndApp(Context context) {
		// do the same thing as onAppStart. Update data
		onAppStart(context);
	}

	/**
	 * Logs the on view change event.
	 * 
	 * @param context
	 * @param eventName
	 * @param guide
	 * @param chapter
	 */
	public static void onViewChange(Context context, String eventName, Guide guide, ServerSideChapter chapter) {
		// A null event name falls back to the generic view-changed event name from resources.
		if (eventName == null)
			eventName = context.getString(R.string.flurry_event_onViewChanged);

		NetworkManager networkManager = NetworkManager.getInstance(context.getApplicationContext());
		Map<String, String> onViewChangeMap = new LinkedHashMap<String, String>();
		if (guide != null) {
			onViewChangeMap.put(context
					.getString(R.string.flurry_event_onViewChanged_guideLocationType), String.valueOf(guide
					.getCategorySubId()));
			onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_guideName), guide.getName());
			onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_guideID),
					String.valueOf(guide.getLocationId()));

			// The purchase state key is left out when the guide has no state, instead of being
			// written as a placeholder.
			if (guide.getPurchaseState() != null) {
				onViewChangeMap.put(
						context.getString(R.string.flurry_event_onViewChanged_guidePurchaseState), guide
								.getPurchaseState().name());
			}
		}
		if (chapter != null) {
			onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_chapterID),
					String.valueOf(chapter.getLocationId()));
			// The chapter id comes from the chapter itself, but the POI type comes from the
			// category sub id of its location.
			onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_POIType), String.valueOf(chapter
					.getLocation().getCategorySubId()));

			onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_SSCName), chapter.getTitle());
		}

		onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_language), ActivityHelper
				.getLanguage(context.getResources()).getKey());

		onViewChangeMap.put(context.getString(R.string.flurry_event_onViewChanged_onlineState), networkManager
				.getStatus(context).name());

		FlurryAgent.logEvent(eventName, onViewChangeMap);
	}

	/**
	 * 
	 * @param context
	 * @return an array which contains the number of basic, preview and
	 *         premium guides, in this order
	 * @throws DatabaseManagerException
	 * @throws OrMapperException
	 * @throws NoSuchAlgorithmException
	 */
	private static int[] getNumberOfGuidePurchaseStates(Context context) throws DatabaseManagerException,
			OrMapperException, NoSuchAlgorithmException {

		// Only guides for the current UI language are counted; database, mapper or hashing
		// failures propagate to the caller.
		List<Guide> guides = DatabaseManager.connectedInstance(context, null).getGuides(
				ActivityHelper.getLanguage(context.getResources()));

		int numberOfBasicGuides = 0;
		int numberOfPreviewGuides = 0;
		int numberOfPremiumGuides = 0;

		// Each guide's state is compared with equals, so a guide must have a non-null purchase
		// state; states other than the three listed are not counted. In onAppStart any exception
		// from here is caught and the zero defaults are used.
		for (Guide g : guides) {
			if (g.getPurchaseState().equals(GuidePurchaseState.PurchaseState.BASIC_FREE)) {
				++numberOfBasicGuides;
			} else if (g.getPurchaseState().equals(GuidePurchaseState.PurchaseState.PREVIEW)) {
				++numberOfPreviewGuides;
			} else if (g.getPurchaseState().equals(GuidePurchaseState.PurchaseState.PREMIUM)) {
				++numberOfPremiumGuides;
			}
		}
		// Example: states BASIC_FREE, PREMIUM, PREMIUM give {1, 0, 2}.
		return new int[] { numberOfBasicGuides, numberOfPreviewGuides, numberOfPremiumGuides };
	}

	/**
	 * Event names are sent as the constant names through toString, for example GUIDE_OPENED.
	 */
	public enum FlurryEvent {
		PACKAGE_DEAL_PURCHASED, FREE_GUIDE_DOWNLOADED, GUIDE_PURCHASED, IN_APP_PURCHASE_RESTORED, COUPON_REDEEMED, POI_SHARED,
		POI_OPENED, USER_REGISTERED, USER_LOGGED_IN, GUIDE_OPENED, NETWORK_STATUS_CHANGED, NOTIFICATIONS_STATUS_CHANGED;
	}

	/**
	 * Parameter keys are sent as the constant names, except SIM_COUNTRY, which addSIMCountry
	 * lowercases.
	 */
	public enum FlurryParameter {
		PACKAGE_DEAL, IS_UPGRADE, COUPON_REDEEM, IN_APP_PURCHASE_TYPE, LANGUAGE, LAUNCHED_FROM, NETWORK_STATUS, NOTIFICATIONS_ENABLED, LOGIN_STATUS, REGISTRATION_STATUS, SIM_COUNTRY, GUIDE, POI, POI_TYPE, PARENT_CHAPTER, SHARING_PROVIDER, GUIDE_PRODUCT_TYPE, GUIDE_LOCATION_TYPE, DISTANCE_FROM_GUIDE_CENTER, HAS_ALREADY_RATED;
	}

	/**
	 * Language and country are added only with a fragment; the login status key appears only when
	 * a login method is known.
	 */
	public static void logUserLogin(AbstractFragment fragment) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addLoginStatus(paramMap);

		FlurryAgent.logEvent(FlurryEvent.USER_LOGGED_IN.toString(), paramMap);
	}

	/**
	 * The registration status is put as given, including null.
	 */
	public static void logUserRegistration(AbstractFragment fragment, String registrationStatus) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		paramMap.put(FlurryParameter.REGISTRATION_STATUS.toString(), registrationStatus);

		FlurryAgent.logEvent(FlurryEvent.USER_REGISTERED.toString(), paramMap);
	}

	/**
	 * With a null fragment, the language, country and network status keys are all left out, but
	 * the guide keys are still written.
	 */
	public static void logGuideOpen(AbstractFragment fragment, Guide guide) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		// Always writes the three guide keys, using N/A when the guide is null.
		addBasicGuideParams(guide, paramMap);
		addDistanceFromGuide(guide, paramMap);

		addNetworkStatus(fragment, paramMap);

		FlurryAgent.logEvent(FlurryEvent.GUIDE_OPENED.toString(), paramMap);
	}

	/**
	 * POI keys are added last, after the guide, distance and network entries.
	 */
	public static void logPOIOpen(AbstractFragment fragment, Guide guide, ServerSideChapter pointOfInterest) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addBasicGuideParams(guide, paramMap);
		addDistanceFromGuide(guide, paramMap);

		addNetworkStatus(fragment, paramMap);

		addBasicPOIParams(pointOfInterest, paramMap);

		FlurryAgent.logEvent(FlurryEvent.POI_OPENED.toString(), paramMap);
	}

	public static void logPackageDealPurchase(AbstractFragment fragment, PackageDeal deal) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		// Records the simple class name of the calling fragment as the launch screen.
		addLaunchedFrom(fragment, paramMap);

		addPackageDealParams(deal, paramMap);

		FlurryAgent.logEvent(FlurryEvent.PACKAGE_DEAL_PURCHASED.toString(), paramMap);
	}

	public static void logGuidePurchase(AbstractFragment fragment, Guide guide, boolean isUpgrade) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addLaunchedFrom(fragment, paramMap);

		addBasicGuideParams(guide, paramMap);
		addDistanceFromGuide(guide, paramMap);

		// The upgrade flag is logged as "true" or "false".
		paramMap.put(FlurryParameter.IS_UPGRADE.toString(), String.valueOf(isUpgrade));

		FlurryAgent.logEvent(FlurryEvent.GUIDE_PURCHASED.toString(), paramMap);
	}

	public static void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem item, String itemType) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		// Guides get guide and distance keys and package deals get the deal key; any other item
		// type contributes only the purchase type string.
		if (item instanceof Guide) {
			addBasicGuideParams((Guide) item, paramMap);
			addDistanceFromGuide((Guide) item, paramMap);
		} else if (item instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) item, paramMap);
		}

		paramMap.put(FlurryParameter.IN_APP_PURCHASE_TYPE.toString(), itemType);

		FlurryAgent.logEvent(FlurryEvent.IN_APP_PURCHASE_RESTORED.toString(), paramMap);
	}

	public static void logFreeDownload(AbstractFragment fragment, Guide guide, boolean isCouponRedeem, String couponCode) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addLaunchedFrom(fragment, paramMap);

		addBasicGuideParams(guide, paramMap);

		addDistanceFromGuide(guide, paramMap);

		// The value becomes "true|CODE" when a coupon was redeemed with a code; otherwise it is
		// "false|N/A", or "true|N/A" when no code was given.
		String couponStatement = "N/A";
		if (isCouponRedeem && couponCode != null) {
			couponStatement = couponCode;
		}

		// Even when a code is passed, it is replaced by N/A when isCouponRedeem is false, e.g.
		// false with "XYZ" gives "false|N/A".
		paramMap.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(isCouponRedeem) + "|" + couponStatement);

		FlurryAgent.logEvent(FlurryEvent.FREE_GUIDE_DOWNLOADED.toString(), paramMap);
	}

	public static void logLocationShare(AbstractFragment fragment, Guide guide, String sharingProvider,
			ServerSideChapter pointOfInterest) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addBasicGuideParams(guide, paramMap);
		addDistanceFromGuide(guide, paramMap);

		addBasicPOIParams(pointOfInterest, paramMap);

		if (sharingProvider != null) {
			paramMap.put(FlurryParameter.SHARING_PROVIDER.toString(), sharingProvider);
		}

		FlurryAgent.logEvent(FlurryEvent.POI_SHARED.toString(), paramMap);
	}

	public static void logCouponRedeem(AbstractFragment fragment, Guide guide, String couponCode) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addBasicGuideParams(guide, paramMap);
		addDistanceFromGuide(guide, paramMap);

		// The launch screen is added after the guide entries here, so the map order differs from
		// logFreeDownload.
		addLaunchedFrom(fragment, paramMap);

		String couponStatement = "N/A";
		if (couponCode != null) {
			couponStatement = couponCode;
		}

		// The redeemed flag is fixed to true, so the value is "true|CODE" or "true|N/A".
		paramMap.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(true) + "|" + couponStatement);

		FlurryAgent.logEvent(FlurryEvent.COUPON_REDEEMED.toString(), paramMap);
	}

	/**
	 * Logs the new notification setting together with the login and network status.
	 */
	public static void logNotificationsToggle(AbstractFragment fragment, boolean areNotificationsEnabled) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		if (fragment != null) {
			addLanguageAndCountry(fragment.getApplicationContext(), paramMap);
		}

		addLoginStatus(paramMap);
		addNetworkStatus(fragment, paramMap);

		paramMap.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(areNotificationsEnabled));

		FlurryAgent.logEvent(FlurryEvent.NOTIFICATIONS_STATUS_CHANGED.toString(), paramMap);
	}

	/**
	 * Takes a plain Context because the new status is passed in; the language and country helpers
	 * skip their keys when the context is null.
	 */
	public static void logNetworkStatusChange(Context context, NetworkManagerInterface.Status newStatus) {
		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		addLanguageAndCountry(context, paramMap);

		addLoginStatus(paramMap);

		paramMap.put(FlurryParameter.NETWORK_STATUS.toString(), newStatus.toString());

		FlurryAgent.logEvent(FlurryEvent.NETWORK_STATUS_CHANGED.toString(), paramMap);
	}

	/**
	 * Writes the key of the language chosen by ActivityHelper from the context's resources.
	 */
	private static void addLanguage(Context context, LinkedHashMap<String, String> paramMap) {
		if (context != null) {
			paramMap.put(FlurryParameter.LANGUAGE.toString(),
					ActivityHelper.getLanguage(context.getResources()).getKey());
		}
	}

	/**
	 * Example: a fragment class named LoginFragment is logged as "Login"; replace removes every
	 * occurrence of "Fragment" in the name.
	 */
	private static void addLaunchedFrom(AbstractFragment fragment, LinkedHashMap<String, String> paramMap) {
		if (fragment != null) {
			paramMap.put(FlurryParameter.LAUNCHED_FROM.toString(), fragment.getClass().getSimpleName()
					.replace("Fragment", ""));
		}
	}

	/**
	 * Queries the current status with the fragment's application context; nothing is written
	 * without a fragment.
	 */
	private static void addNetworkStatus(AbstractFragment fragment, LinkedHashMap<String, String> paramMap) {
		if (fragment != null) {
			paramMap.put(
					FlurryParameter.NETWORK_STATUS.toString(),
					NetworkManager.getInstance(fragment.getApplicationContext())
							.getStatus(fragment.getApplicationContext()).toString());
		}
	}

	/**
	 * A user name sets DIRECT, a known Facebook id then overrides it with FACEBOOK, and with
	 * neither the key is left out entirely.
	 */
	private static void addLoginStatus(LinkedHashMap<String, String> paramMap) {
		DataController dataController = DataController.getInstance();

		String loginStatus = null;
		if (dataController != null && dataController.getUserData() != null) {
			String userName = dataController.getUserData().getName();
			if (userName != null) {
				loginStatus = LoginFragment.AuthenticationMethod.DIRECT.toString();
			}

			// a known Facebook id takes precedence over a direct login
			if (dataController.getUserData().getFacebookUserData() != null
					&& dataController.getUserData().getFacebookUserData().getFacebookId() != null) {
				loginStatus = LoginFragment.AuthenticationMethod.FACEBOOK.toString();
			}
		}

		if (loginStatus != null) {
			paramMap.put(FlurryParameter.LOGIN_STATUS.toString(), loginStatus);
		}
	}

	/**
	 * The country is read from the device info held by DataController; the key is skipped when the
	 * context, the device info or its ISO country is missing.
	 */
	private static void addSIMCountry(Context context, LinkedHashMap<String, String> paramMap) {
		DataController dataController = DataController.getInstance();

		DeviceInfo deviceInfo = null;
		if (dataController != null && context != null) {
			deviceInfo = dataController.getDeviceInfo(context);
		}

		if (deviceInfo != null && deviceInfo.getIsoCountry() != null) {
			// The key is lowercased with the default locale, so it is sent as "sim_country" while
			// the other keys stay upper case.
			paramMap.put(FlurryParameter.SIM_COUNTRY.toString().toLowerCase(Locale.getDefault()), deviceInfo.getIsoCountry());
		}
	}

	/**
	 * Language is always put before SIM country, fixing their order in the map.
	 */
	private static void addLanguageAndCountry(Context context, LinkedHashMap<String, String> paramMap) {
		addLanguage(context, paramMap);
		addSIMCountry(context, paramMap);
	}

	/**
	 * Passes the guide's longitude, latitude and elevation to LocationManager and formats the
	 * result with ViewHelper.
	 */
	private static void addDistanceFromGuide(Guide guide, LinkedHashMap<String, String> paramMap) {
		if (guide != null) {
			Float distance = LocationManager.calculateDistance(guide.getLongitude(), guide.getLatitude(),
					guide.getElevation());
			// A distance of exactly 0 is treated as unknown, and the key is left out.
			if (distance != 0) {
				paramMap.put(FlurryParameter.DISTANCE_FROM_GUIDE_CENTER.toString(),
						ViewHelper.distanceStringRepresentation(distance));
			}
		}
	}

	/**
	 * The value joins the product title and in-app product id with a pipe.
	 */
	private static void addPackageDealParams(PackageDeal deal, LinkedHashMap<String, String> paramMap) {
		if (deal != null) {
			paramMap.put(FlurryParameter.PACKAGE_DEAL.toString(),
					deal.getProductTitle() + "|" + deal.getInAppProductId());
		}
	}

	/**
	 * Unlike the POI helper, this always writes all three keys, so events keep the same key set
	 * when no guide is given.
	 */
	private static void addBasicGuideParams(Guide guide, LinkedHashMap<String, String> paramMap) {
		boolean areGuideParamsAvailable = (guide != null);

		// the guide name is taken from the in-app product id, skipping a
		// trailing "basic" part
		String guideName = null;
		if (areGuideParamsAvailable) {
			if (guide.getInAppProductId() != null) {
				// Example: product id "a.b.berlin.basic" splits into parts ending "berlin",
				// "basic"; the last part contains the suffix, so the name is "berlin". For
				// "a.b.berlin" the last part "berlin" is used.
				String[] guideParts = guide.getInAppProductId().split("\\.");
				if (guideParts[guideParts.length - 1].contains(BASIC_GUIDE_SUFFIX)) {
					guideName = guideParts[guideParts.length - 2];
				} else {
					guideName = guideParts[guideParts.length - 1];
				}
			} else {
				// Without a product id, the guide's display name lowercased with the English
				// locale is used instead.
				guideName = guide.getName().toLowerCase(Locale.ENGLISH);
			}
		}

		// The value is "name|locationId", for example "berlin|42", or N/A without a guide.
		paramMap.put(FlurryParameter.GUIDE.toString(), areGuideParamsAvailable ? guideName + "|" + guide.getLocationId()
				: "N/A");
		// Logs both the enum name and the toString text of the purchase state, separated by a
		// pipe.
		paramMap.put(FlurryParameter.GUIDE_PRODUCT_TYPE.toString(), areGuideParamsAvailable ? guide
				.getPurchaseState().name() + "|" + guide.getPurchaseState().toString() : "N/A");
		// Pairs the location type mapped from the category sub id with the raw id, as "TYPE|id".
		paramMap.put(
				FlurryParameter.GUIDE_LOCATION_TYPE.toString(),
				areGuideParamsAvailable ? LocationType.getType(guide.getCategorySubId()).toString() + "|"
						+ guide.getCategorySubId() : "N/A");
	}

	/**
	 * With a null point of interest no POI keys are written at all.
	 */
	private static void addBasicPOIParams(ServerSideChapter pointOfInterest, LinkedHashMap<String, String> paramMap) {
		if (pointOfInterest != null) {
			paramMap.put(FlurryParameter.POI.toString(),
					pointOfInterest.getTitle() + "|" + pointOfInterest.getLocationId());
			paramMap.put(
					FlurryParameter.POI_TYPE.toString(),
					LocationType.getType(pointOfInterest.getCategorySubId()).toString() + "|"
							+ pointOfInterest.getCategorySubId());

			// The parent chapter key is added only when the point of interest has a parent, as
			// "title|locationId".
			ServerSideChapter parentChapter = pointOfInterest.getParentChapter();
			if (parentChapter != null) {
				paramMap.put(FlurryParameter.PARENT_CHAPTER.toString(),
						parentChapter.getTitle() + "|" + parentChapter.getLocationId());
			}
		}
	}
}
