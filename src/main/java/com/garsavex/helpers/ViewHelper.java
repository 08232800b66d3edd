/*
 * Static helpers that turn app models into Android UI: they map chapters and locations to drawable
 * resource ids, format distances, counts and text, build styled dialogs, start screens through
 * Intents and show timed overlays and toasts. Icon lookup runs from the Context-aware
 * imageForServerSideChapter through the plain overload down to getIcon. prepareCommonDialog builds
 * the dialogs for showError, showInfo, showQuestion and showMediaInfo, and showRoute and openMap
 * both start from the Intent that getOpenMapIntent returns. The only shared state is two private
 * static fields, the overlay dismiss delay and the ellipsis suffix.
 */
package com.garsavex.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.activities.DayPlannerMapActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.LocationMediaGalleryActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.POIDetailActivity;
import com.garsavex.activities.ServerSideChapterActivity;
import com.garsavex.activities.ServerSideChapterGalleryActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.Chapter;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.NetworkManagerInterface;

import java.util.List;

/**
 * ViewHelper provides methods to load UI views.
 */
public class ViewHelper {


	/**
	 * The private constructor blocks instantiation, so every member is used through the class.
	 */
	private ViewHelper() {

	}

	// delay in milliseconds before the network state overlay is dismissed
	private static int NETWORK_STATUS_OVERLAY_DISMISS_DELAY = 2800;

	/**
	 * ellipsizeText appends this suffix, so a shortened result is three characters longer than the
	 * cutoff.
	 */
	private static String ELLIPSIS = "...";

	/**
	 * An override image is tried only when the chapter has parent view id 0 or its child view id
	 * exceeds SSC_LOCATION_OFFSET. The override is resolved in two steps: a string resource named
	 * "location_icon_" plus the child view id, whose value in turn names a drawable. For a child
	 * view id of 42 the lookup is the string "location_icon_42". If either step finds nothing, the
	 * method falls back to the icon chosen by view id.
	 */
	public static int imageForServerSideChapter(Context context, ServerSideChapter serverSideChapter) {
		// use override image if available
		if (serverSideChapter.getParentViewId() == 0 || serverSideChapter.getChildViewId() - ServerSideChapter.SSC_LOCATION_OFFSET > 0) {
			Resources res = context.getResources();
			// getIdentifier returns 0 when no resource of that name and type exists in the package
			// named by the java_package string.
			int overrideResourceId = res.getIdentifier("location_icon_" + serverSideChapter.getChildViewId(), "string", res.getString(R.string.java_package));
			if (overrideResourceId != 0) {
				// The string's value is used as the drawable's resource name in the same package.
				int resourceId = res.getIdentifier(res.getString(overrideResourceId), "drawable", res.getString(R.string.java_package));
				if (resourceId != 0) {
					return resourceId;
				} else {
					// This warning covers the case where the string exists but names no drawable.
					// Control then falls through to the view-id fallback below.
					Log.w("garsavex", String.format("Override image named '%s' for location_id %d does not exist", res.getString(overrideResourceId), serverSideChapter.getChildViewId()));
				}
			}

		}

		// fall back to the image for the chapter's view id
		return imageForServerSideChapter(serverSideChapter);
	}

	/**
	 * A null chapter yields ssc_default. Otherwise the child view id minus SSC_LOCATION_OFFSET
	 * selects the icon, and a negative difference delegates to the category icon of the chapter's
	 * location.
	 */
	public static int imageForServerSideChapter(ServerSideChapter serverSideChapter) {
		int retVal = R.drawable.ssc_default;

		if (serverSideChapter != null) {

			// For example, a child view id equal to the offset plus 8 gives 8, and case 8 below
			// returns the restaurant drawable.
			int serverSideViewId = serverSideChapter.getChildViewId() - ServerSideChapter.SSC_LOCATION_OFFSET;

			// view ids below the offset belong to interest points
			if (serverSideViewId < 0) {
				// getIcon reads the location's category at once, so a chapter on this path must
				// carry a non-null location.
				retVal = getIcon(serverSideChapter.getLocation());
			} else {
				// Several view ids share one drawable, for example 16 and 17 both use
				// entertainment. Any id without a case, such as 6 or 105, gets the default.
				switch (serverSideViewId) {

				case 3:
					retVal = R.drawable.beach;
					break;
				case 4:
					retVal = R.drawable.sights;
					break;
				case 5:
					retVal = R.drawable.outdoor;
					break;
				case 7:
					retVal = R.drawable.hotel;
					break;
				case 8:
					retVal = R.drawable.restaurant;
					break;
				case 9:
					retVal = R.drawable.shop;
					break;
				case 10:
					retVal = R.drawable.bus;
					break;
				case 11:
					retVal = R.drawable.bar;
					break;
				case 12:
					retVal = R.drawable.touristinfo;
					break;
				case 13:
					retVal = R.drawable.university;
					break;
				case 14:
					retVal = R.drawable.spa;
					break;
				case 15:
					retVal = R.drawable.ordinarypreferred;
					break;
				case 16:
					retVal = R.drawable.entertainment;
					break;
				case 17:
					retVal = R.drawable.entertainment;
					break;
				case 18:
					retVal = R.drawable.outdoorpreferred;
					break;
				case 19:
					retVal = R.drawable.sightpreferred;
					break;
				case 20:
					retVal = R.drawable.citypreferred;
					break;
				case 21:
					retVal = R.drawable.museum;
					break;
				case 22:
					retVal = R.drawable.policepreferred;
					break;
				case 23:
					retVal = R.drawable.touristinfo;
					break;
				case 24:
					retVal = R.drawable.rentalpreferred;
					break;
				case 25:
					retVal = R.drawable.cafepreferred;
					break;
				case 101:
					retVal = R.drawable.ordinary;
					break;
				case 102:
					retVal = R.drawable.sightpreferred;
					break;
				case 103:
					retVal = R.drawable.volunteer;
					break;
				case 104:
					retVal = R.drawable.touristinfo;
					break;
				case 106:
					retVal = R.drawable.tripguru_guide;
					break;
				case 108:
					retVal = R.drawable.citypreferred;
					break;
				case 109:
					retVal = R.drawable.sightpreferred;
					break;
				case 114:
					retVal = R.drawable.sightpreferred;
					break;
				case 115:
					retVal = R.drawable.destination;
					break;
				case 116:
					retVal = R.drawable.destination_city;
					break;
				case 502:
					retVal = R.drawable.chapterlogooehv;
					break;
				case 607:
					retVal = R.drawable.other_fun;
					break;
				default:
					retVal = R.drawable.ssc_default;
					break;
				}
			}
		}

		return retVal;



	}

	/**
	 * Returns the icon for the location's category sub id, using the preferred variant for premium partners.
	 */
	public static int getIcon(Location location) {
		// ssc_default is what a category sub id matching no branch returns.
		int retVal = R.drawable.ssc_default;
		// Branches are tested top to bottom and the first match wins. Since 21 is in the city
		// branch, a sub id of 21 gets the city icons before the arena test is reached. Most
		// branches choose the preferred variant when isPremiumPartner is true. Sub ids 11, 17, 18,
		// 28, 34, 46 and 53 ignore that flag.
		int typeId = location.getCategorySubId();
		if (typeId == 33) {
			if (location.isPremiumPartner()) {
				retVal = R.drawable.theaterpreferred;
			} else {
				retVal = R.drawable.theater;
			}
		} else if (typeId == 25) {
			if (location.isPremiumPartner()) {
				retVal = R.drawable.restaurantpreferred;
			} else {
				retVal = R.drawable.restaurant;
			}
		} else if (typeId == 26) {
			if (location.isPremiumPartner()) {
				retVal = R.drawable.cafepreferred;
			} else {
				retVal = R.drawable.cafe;
			}
		} else if (typeId == 24 || typeId == 40 || typeId == 41 || typeId == 42) {
			if (location.isPremiumPartner()) {
				retVal = R.drawable.hotelpreferred;
			} else {
				retVal = R.drawable.hotel;
			}
		} else if (typeId == 27) {
			if (location.isPremiumPartner()) {
				retVal = R.drawable.shoppreferred;
			} else {
				retVal = R.drawable.shop;
			}
		} else if (typeId == 11) { // beach
			retVal = R.drawable.beach;
		} else if (typeId == 12) { // spa
			if (location.isPremiumPartner()) {
				retVal = R.drawable.spapreferred;
			} else {
				retVal = R.drawable.spa;
			}
		} else if (typeId == 13) { // sight
			if (location.isPremiumPartner()) {
				retVal = R.drawable.sightpreferred;
			} else {
				retVal = R.drawable.sight;
			}
		} else if (typeId == 38) { // sight
			if (location.isPremiumPartner()) {
				retVal = R.drawable.sightpreferred;
			} else {
				retVal = R.drawable.sight;
			}
		} else if (typeId == 14) { // museum
			if (location.isPremiumPartner()) {
				retVal = R.drawable.museumpreferred;
			} else {
				retVal = R.drawable.museum;
			}
		} else if (typeId == 16) { // Parks
			if (location.isPremiumPartner()) {
				retVal = R.drawable.parkpreferred;
			} else {
				retVal = R.drawable.park;
			}
		} else if (typeId == 21 || typeId == 7 || typeId == 8 || typeId == 54 || typeId == 6 || typeId == 5) { // city
			if (location.isPremiumPartner()) {
				retVal = R.drawable.citypreferred;
			} else {
				retVal = R.drawable.city;
			}
		} else if (typeId == 20 || typeId == 39) { // outdoor
			if (location.isPremiumPartner()) {
				retVal = R.drawable.outdoorpreferred;
			} else {
				retVal = R.drawable.outdoor;
			}
		} else if (typeId == 23) { // clubs
			if (location.isPremiumPartner()) {
				retVal = R.drawable.clubpreferred;
			} else {
				retVal = R.drawable.club;
			}
		} else if (typeId == 22) { // bars
			if (location.isPremiumPartner()) {
				retVal = R.drawable.barpreferred;
			} else {
				retVal = R.drawable.bar;
			}
		} else if (typeId == 28) { // railway station
			retVal = R.drawable.railway;
		} else if (typeId == 35) { // Theme Parks
			if (location.isPremiumPartner()) {
				retVal = R.drawable.theme_parkpreferred;
			} else {
				retVal = R.drawable.theme_park;
			}
		} else if (typeId == 36 || typeId == 21) { // arena
			if (location.isPremiumPartner()) {
				retVal = R.drawable.arenapreferred;
			} else {
				retVal = R.drawable.arena;
			}
		} else if (typeId == 37) { // otherFun
			if (location.isPremiumPartner()) {
				retVal = R.drawable.other_funpreferred;
			} else {
				retVal = R.drawable.other_fun;
			}
		} else if (typeId == 34) { // music note
			retVal = R.drawable.music;
		} else if (typeId == 44) { // cinema
			if (location.isPremiumPartner()) {
				retVal = R.drawable.cinemapreferred;
			} else {
				retVal = R.drawable.cinema;
			}
		} else if (typeId == 43) { // camping
			if (location.isPremiumPartner()) {
				retVal = R.drawable.campingpreferred;
			} else {
				retVal = R.drawable.camping;
			}
		} else if (typeId == 15) { // ordinary
			if (location.isPremiumPartner()) {
				retVal = R.drawable.ordinarypreferred;
			} else {
				retVal = R.drawable.ordinary;
			}
		} else if (typeId == 17) { // water
			retVal = R.drawable.water;
		} else if (typeId == 18) { // mountains
			retVal = R.drawable.mountain;
		} else if (typeId == 19) { // nationalparks
			if (location.isPremiumPartner()) {
				retVal = R.drawable.national_parkpreferred;
			} else {
				retVal = R.drawable.national_park;
			}
		} else if (typeId == 45) { // golf
			if (location.isPremiumPartner()) {
				retVal = R.drawable.golfpreferred;
			} else {
				retVal = R.drawable.golf;
			}
		} else if (typeId == 29) { // bus
			if (location.isPremiumPartner()) {
				retVal = R.drawable.buspreferred;
			} else {
				retVal = R.drawable.bus;
			}
		} else if (typeId == 31) { // airport
			if (location.isPremiumPartner()) {
				retVal = R.drawable.airportpreferred;
			} else {
				retVal = R.drawable.airport;
			}
		} else if (typeId == 32) {// ferry
			if (location.isPremiumPartner()) {
				retVal = R.drawable.ferrypreferred;
			} else {
				retVal = R.drawable.ferry;
			}
		} else if (typeId == 30) {// rental
			if (location.isPremiumPartner()) {
				retVal = R.drawable.rentalpreferred;
			} else {
				retVal = R.drawable.rental;
			}
		} else if (typeId == 9) {// neighborhood
			if (location.isPremiumPartner()) {
				retVal = R.drawable.neighborhoodpreferred;
			} else {
				retVal = R.drawable.neighborhood;
			}
		} else if (typeId == 10) {// Island
			if (location.isPremiumPartner()) {
				retVal = R.drawable.islandpreferred;
			} else {
				retVal = R.drawable.island;
			}
		} else if (typeId == 4) {// Country
			if (location.isPremiumPartner()) {
				retVal = R.drawable.countrypreferred;
			} else {
				retVal = R.drawable.country;
			}
		} else if (typeId == 46) { // Embassy
			retVal = R.drawable.embassy;
		} else if (typeId == 48) { // Pharmacy
			if (location.isPremiumPartner()) {
				retVal = R.drawable.pharmacypreferred;
			} else {
				retVal = R.drawable.pharmacy;
			}
		} else if (typeId == 49) { // Hospital
			if (location.isPremiumPartner()) {
				retVal = R.drawable.hospitalpreferred;
			} else {
				retVal = R.drawable.hospital;
			}
		} else if (typeId == 50) { // Police
			if (location.isPremiumPartner()) {
				retVal = R.drawable.policepreferred;
			} else {
				retVal = R.drawable.police;
			}
		} else if (typeId == 47) { // TI
			if (location.isPremiumPartner()) {
				retVal = R.drawable.touristinfopreferred;
			} else {
				retVal = R.drawable.touristinfo;
			}
		} else if (typeId == 51 || typeId == 52) { // university or college
			if (location.isPremiumPartner()) {
				retVal = R.drawable.universitypreferred;
			} else {
				retVal = R.drawable.university;
			}
		} else if (typeId == 53) { // Volunteers
			retVal = R.drawable.volunteer;
		}
		return retVal;
	}

	/**
	 * The value is treated as metres. At 100000 and above it is shown as whole kilometres, for
	 * example 123456 gives "123 km". From 1000 up to that it is shown as kilometres with one
	 * decimal, and below 1000 as whole metres. Exactly 0 gives "0 km". Any value under 1000 that
	 * is not 0, including negatives, takes the metre branch, so -5.5 gives "-5 m".
	 */
	public static String distanceStringRepresentation(float distanceValue) {
		String retVal = "0 km";
		if (distanceValue != 0.0) {
			if (distanceValue / 100000 >= 1) { // display distance in kilometres
				retVal = ((int) (distanceValue / 1000)) + " km";
			} else if (distanceValue / 1000 >= 1) { // display distance in single decimal
				// The value is truncated, not rounded. For 2345 the steps are 23.45, then 23, then
				// 2.3, giving "2.3 km". For 1999 the result is "1.9 km".
				retVal = Float.toString(((float) ((int) (distanceValue / 1000 * 10) / 10.0)));
				// This guard makes the kilometre text always have a digit after the decimal point.
				if (retVal.endsWith(".")) { // ensure a digit after the decimal point
					retVal += "0";
				}
				retVal += " km";
			} else {
				// display distance in meters
				retVal = ((int) distanceValue) + " m";
			}
		}
		return retVal;
	}

	/**
	 * Initializes and displays an Alert with the given title, message, icon and up to three buttons.
	 *
	 * Programmers must be careful when loading this dialog, ie use parent activity context, not the
	 * ApplicationContext.
	 *
	 * @param parentContext
	 * @param buttonPositiveCaption
	 * @param buttonNegativeCaption
	 *            Can be <code>null</code> or empty if Button is not used
	 * @param buttonNeutralCaption
	 *            Can be <code>null</code> or empty if Button is not used
	 * @param btnClickListener
	 *            Responsible for all button clicks.
	 * @param iconID
	 *            -1 if no icon should be shown
	 * @param titleText
	 * @param messageText
	 *            Can be <code>null</code> if no message should be shown
	 */

	public static AlertDialog prepareCommonDialog(
			// standard parameters applicable for all types of dialog prompts.
			Context parentContext, String buttonPositiveCaption, String buttonNegativeCaption,
			String buttonNeutralCaption, DialogInterface.OnClickListener btnClickListener, int iconID,
			// application parameters
			String titleText, String messageText) {

		// The dialog body comes from dialog_layout rather than the builder's own title and
		// message. The title is always shown. The message and icon are shown only when supplied.
		// Button captions and the single listener are passed to the builder, and the dialog is
		// shown before it is returned.
		AlertDialog retVal;
		Resources res = parentContext.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
		LayoutInflater inflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent because it is attached to the dialog only through
		// builder.setView.
		LinearLayout mDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_layout, null);

		// A non-empty font name is loaded from the assets "fonts/" folder and applied to the title
		// and message. An empty name keeps the layout's default typeface.
		String customFontName = res.getString(R.string.custom_font_name);
		// show controls
		TextView titleContainer = (TextView) mDialogLayout.findViewById(R.id.CustomDialog_titleText);
		TextView messageContainer = (TextView) mDialogLayout.findViewById(R.id.CustomDialog_messageText);
		ImageView iconContainer = (ImageView) mDialogLayout.findViewById(R.id.CustomDialog__Icon);

		titleContainer.setVisibility(View.VISIBLE);
		titleContainer.setText(titleText);

		// With a null message, the message view stays in the visibility that dialog_layout
		// defines.
		if (messageText != null) {
			messageContainer.setText(messageText);
			messageContainer.setVisibility(View.VISIBLE);
		}

		// ------------------------------------------------------
		// update appearance ----
		if (!customFontName.equals(null) && !StringUtils.isEmptyString(customFontName)) {
			Typeface customType = Typeface.createFromAsset(res.getAssets(), "fonts/" + customFontName);
			messageContainer.setTypeface(customType);
			titleContainer.setTypeface(customType);
		}
		// ----------------------

		if (iconID != -1) {
			iconContainer.setImageResource(iconID);
			iconContainer.setVisibility(View.VISIBLE);
		}

		// ------------------------- Button/click settings ------------------------
		builder.setView(mDialogLayout).setPositiveButton(buttonPositiveCaption, btnClickListener);
		// Negative and neutral buttons are added only for non-empty captions. The positive button
		// is always passed to the builder.
		if (!StringUtils.isEmptyString(buttonNegativeCaption)) {
			builder.setNegativeButton(buttonNegativeCaption, btnClickListener);
		}
		if (!StringUtils.isEmptyString(buttonNeutralCaption)) {
			builder.setNeutralButton(buttonNeutralCaption, btnClickListener);
		}

		// When cancelable, the back key dismisses the dialog without calling the button listener.
		builder.setCancelable(true);

		// Create the AlertDialog
		retVal = builder.show();

		// AlertDialog creates its buttons only when the dialog is created, so they are looked up
		// and styled after show() rather than before.
		Button negativeButton = retVal.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button positiveButton = retVal.getButton(AlertDialog.BUTTON_POSITIVE);
		Button neutralButton = retVal.getButton(AlertDialog.BUTTON_NEUTRAL);
		positiveButton.setBackgroundResource(R.drawable.button_background_dialog);
		negativeButton.setBackgroundResource(R.drawable.button_background_dialog);
		neutralButton.setBackgroundResource(R.drawable.button_background_dialog);
		negativeButton.setTextColor(parentContext.getResources().getColor(R.color.DialogButtonTextColor));
		positiveButton.setTextColor(parentContext.getResources().getColor(R.color.DialogButtonTextColor));
		neutralButton.setTextColor(parentContext.getResources().getColor(R.color.DialogButtonTextColor));

		return retVal;
	}

	/**
	 * The listener is null, so OK only closes the dialog, which AlertDialog does on any button
	 * press. The system alert icon marks the dialog as an error.
	 */
	public static AlertDialog showError(String title, String msg, Context context) {
		AlertDialog dialog = prepareCommonDialog(context, context.getString(R.string.dialog_ok), null, null, null,
				android.R.drawable.ic_dialog_alert, title, msg);

		return dialog;
	}

	/**
	 * sets a content description on the dialog's message view
	 *
	 * @param dialog
	 */
	public static void setDialogContentView(AlertDialog dialog) {
		// android.R.id.message belongs to AlertDialog's built-in message area. Dialogs that show
		// their text in a custom layout may not contain it, so a missing view is skipped.
		TextView tv = (TextView) dialog.findViewById(android.R.id.message);
		if (tv != null) {
			tv.setContentDescription("AlertMessage");
		}
	}

	public static AlertDialog showInfo(String title, String msg, Context context) {
		// This overload passes a null listener, so OK only closes the dialog.
		return showInfo(title, msg, null, context);
	}

	public static AlertDialog showInfo(String title, String msg, DialogInterface.OnClickListener buttonListener,
			Context context) {
		AlertDialog dialog = prepareCommonDialog(context, context.getString(R.string.dialog_ok), null, null,
				buttonListener, android.R.drawable.ic_dialog_info, title, msg);
		return dialog;
	}

	/**
	 * The dialog is built but not shown, so the caller must call show(). The Cancel button reports
	 * to buttonListener.
	 */
	public static ProgressDialog createCancelableProgress(String waitText,
			DialogInterface.OnClickListener buttonListener, Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.dialog_wait_title));
		progressDialog.setMessage(waitText);

		progressDialog.setButton(context.getString(R.string.CANCEL), buttonListener);

		return progressDialog;
	}

	public static AlertDialog showQuestion(String title, String msg, String positiveButtonText,
			String negativeButtonText, DialogInterface.OnClickListener buttonListener, Context context) {
		// A question has positive and negative buttons, both routed to one listener that tells
		// them apart by the "which" argument, and no neutral button.
		AlertDialog dialog = prepareCommonDialog(context, positiveButtonText, negativeButtonText, null, buttonListener,
				android.R.drawable.ic_dialog_info, title, msg);
		return dialog;
	}

	/**
	 * This method opens POI details for locationId within parentChapter's children. It works out
	 * the child's index when the index is not known or points at another location.
	 */
	public static void showPoiActivity(
			final Activity context,
			Guide guide,
			int index,
			ServerSideChapter parentChapter,
			int locationId)

	{

		try {

			Log.d("garsavex", "index: " + index);

			// With no parent chapter given, the parent is taken from the first row of the
			// location's parent chapters for this guide's location and language. The result set is
			// closed at once after that row is read.
			if (parentChapter == null) {
				DatabaseManager databaseManager = DatabaseManager.connectedInstance(context, null);
				ResultSet<ServerSideChapter> rs = databaseManager
						.getAllParentChapters(locationId, guide.getLocationId(), guide.getLanguage());
				ServerSideChapter childChapter = rs.get(0);
				rs.close();

				parentChapter = childChapter.getParentChapter();
				// Setting the index to -1 forces the index search below.
				index = -1;
			}

			// Without a parent chapter or any children there is nothing to page through, so the
			// screen goes back instead of opening details.
			if (parentChapter == null || (parentChapter != null && parentChapter.getChildChapters().isEmpty())) {
				context.onBackPressed();
				return;
			}

			// The index < 0 test runs first, so get is never called with a negative index. A stale
			// index whose child has another location id also starts the search.
			if (index < 0 || parentChapter.getChildChapters().get(index).getLocationId() != locationId) {
				// find index
				index = 0;

				// favorite places chapter
				if (parentChapter.getChildViewId() == FavoritePlacesChapter.CHAPTER_ID) {

					UserData userData = DataController.getInstance().getUserData();
					if (userData != null && userData.getFavoritePlacesRS() != null) {
						List<FavoritePlacesChapter> favoritePlaces = userData.getFavoritePlaces(parentChapter,
								guide.getLanguage());

						for (FavoritePlacesChapter favoritePlace : favoritePlaces) {
							if (favoritePlace.getLocationId() == locationId) {
								ServerSideChapter childChapter = favoritePlace;
								// The matched favorite receives its position as the result-set row
								// number.
								childChapter.setResultSetRowNumber(index);
								break;
							}
							index++;
						}
						// Without a match the loop leaves the index equal to the list size, and it
						// is reset to the first entry.
						if (index >= favoritePlaces.size()) {
							index = 0;
						}
					}

				} else {

					// Chapters that have an introduction chapter skip this lookup and keep index
					// 0.
					if (parentChapter.hasIntroductionChapter() == false) {
						DatabaseManager databaseManager = DatabaseManager.connectedInstance(context, null);

						// get chapter depending on selected locationId
						ServerSideChapter childChapter = databaseManager.findServerSideChapter(
								parentChapter.getCurrentViewId(),
								parentChapter.getChildViewId(),
								locationId,
								guide.getLocationId(),
								guide.getLanguage());

						if (childChapter != null) {
							// The position comes from indexOf on the child list, so it depends on
							// how ServerSideChapter defines equality.
							index = parentChapter.childChapters().indexOf(childChapter);
							childChapter.setResultSetRowNumber(index);
						}
					}

				}

			}

			Log.e("garsavex", "****Starting POIDetailActivity");
			// open POI detail activity and set ssc
			Intent intent = new Intent();
			intent.setClass(context, POIDetailActivity.class);
			// POIDetailActivity receives the whole parent chapter with the index, so it can page
			// through the siblings.
			intent.putExtra("POIDetailsActivity_ServerSideChapterList", parentChapter);
			intent.putExtra("POIDetailsActivity_Index", index);
			intent.putExtra("POIDetailsActivity_Guide", guide);
			context.startActivity(intent);

		} catch (Exception e) {
			// Any exception in the lookup or the Intent setup is logged, and no activity is
			// started.
			Log.e("garsavex", "Could not start POI Activity", e);
		}
	}

	/**
	 * When the current chapter has an introduction chapter, its parent is shown instead of it. A
	 * null current chapter sends only the guide.
	 */
	public static void returnToSSC(Activity activity, ServerSideChapter currentSCC, Guide currentGuide) {

		Intent intent = new Intent();
		intent.setClass(activity, ServerSideChapterActivity.class);
		intent.putExtra("ServerSideChapterActivity__Key_GUIDE", currentGuide);
		if (currentSCC != null) {
			if (currentSCC.hasIntroductionChapter()) {
				intent.putExtra("ServerSideChapterActivity__Key_NextSSC_TO_SHOW", currentSCC.getParentChapter());
			} else {
				intent.putExtra("ServerSideChapterActivity__Key_NextSSC_TO_SHOW", currentSCC);
			}
		}

		// With CLEAR_TOP, an instance of ServerSideChapterActivity already in the task comes to
		// the front, and the activities above it are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

	}

	public static void showSSCGallery(Activity context, ServerSideChapter parentChapter) {
		Intent intent = new Intent();
		intent.setClass(context, ServerSideChapterGalleryActivity.class);
		intent.putExtra("SSC_Gallery__ParentChapter", parentChapter);
		context.startActivity(intent);

	}

	public static void showLocationMediaGallery(Activity context, ServerSideChapter location) {
		Intent intent = new Intent();
		intent.setClass(context, LocationMediaGalleryActivity.class);
		// One chapter is handed to the gallery both as the location and as the parent chapter.
		intent.putExtra("LocationMediaGallery__Location", location);
		intent.putExtra("LocationMediaGallery__Location", location);
		intent.putExtra("LocationMediaGallery__ParentChapter", location);
		context.startActivity(intent);

	}

	/**
	 * Builds the MapActivity Intent that showRoute and openMap extend with their own flags. The
	 * chapter's child list is read before the chapter goes into the Intent and is set back
	 * afterwards. A failure while reading it is logged and leaves the list as it was.
	 */
	public static Intent getOpenMapIntent(
			Activity context,
			Guide guide,
			ServerSideChapter parentChapter,
			int selectedTabID) {
		Intent intent = new Intent(context, MapActivity.class);
		List<ServerSideChapter> oldList = null;
		try {
			oldList = (List<ServerSideChapter>) parentChapter.getChildChapters();
		} catch (Exception e) {
			Log.e("garsavex", "Fetching ServerSideChapter failed", e);
		}

		intent.putExtra("server_side_chapter", parentChapter);
		intent.putExtra("current_guide", guide);
		Log.i("garsavex", "selectedTabID: " + selectedTabID);
		// A selectedTabID of -1 means no tab is preselected, so the extra is left out.
		if (selectedTabID != -1) {
			intent.putExtra("selectedTab", selectedTabID);
		}

		if (oldList != null) {
			parentChapter.setChildChapters(oldList);
		}
		return intent;
	}

	/**
	 * method to open the route
	 * 
	 * @param context
	 * @param guide
	 * @param item
	 * @param selectedTabID
	 */
	public static void showRoute(final Activity context, final Guide guide, ServerSideChapter item, int selectedTabID) {
		// A route always fits the current position and all points, and it shows a back button,
		// whatever the tab choice.
		Intent intent = getOpenMapIntent(context, guide, item, selectedTabID);
		intent.putExtra("fit_current_position", true);
		intent.putExtra("zoom_fit_all", true);
		intent.putExtra("show_backbutton", true);
		context.startActivity(intent);
	}

	/**
	 * method to open the map
	 * 
	 * @param context
	 * @param guide
	 * @param parentChapter
	 * @param showBackButton
	 */
	public static void openMap(
			Activity context,
			Guide guide,
			ServerSideChapter parentChapter,
			boolean showBackButton,
			boolean showFilter,
			boolean showItemNumber,
			int selectedTabID) {
		Intent intent = getOpenMapIntent(context, guide, parentChapter, selectedTabID);

		intent.putExtra("show_backbutton", showBackButton);
		intent.putExtra("show_filter", showFilter);
		intent.putExtra("show_poi_number", showItemNumber);
		context.startActivity(intent);
	}

	public static void openDayPlannerMap(Activity context, Guide guide, int poiListId) {
		// The day planner map is built from a POI list id instead of a chapter, and it always
		// numbers the points and fits them all.
		Intent intent = new Intent(context, DayPlannerMapActivity.class);
		intent.putExtra("current_guide", guide);
		intent.putExtra("poi_list_id", poiListId);
		intent.putExtra("show_backbutton", true);
		intent.putExtra("show_poi_number", true);
		intent.putExtra("zoom_fit_all", true);
		context.startActivity(intent);
	}

	public static void showLocationChapter(Activity context, Chapter chapter, boolean localAvailable) {
		Intent intent = new Intent();
		intent.putExtra("LocationChapterActivity_Chapter", chapter);
		// The localAvailable flag is sent under the key "LocationChapterActivity_B64_Deflate".
		intent.putExtra("LocationChapterActivity_B64_Deflate", localAvailable);
		// The target class is resolved with the application context, but the launch uses the
		// Activity, so no new-task flag is needed.
		intent.setClass(context.getApplicationContext(), LocationChapterActivity.class);
		context.startActivity(intent);

	}

	public static void showMainActivity(Activity context, String selectedTabIndex) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		// The tab index is passed as a String under the tab activity's key, and CLEAR_TOP brings
		// an existing MainActivity to the front.
		intent.putExtra("AbstractTabActivityKey_SelectedTabIndex", selectedTabIndex);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens a Dialog asking the user to do a certain action.
	 *
	 * @param title
	 *            The dialog's title.
	 * @param dialogLayout
	 *            The root layout for the Dialog's view, should be a {@link LinearLayout}.
	 * @param positiveText
	 *            Text of the button for positive user input.
	 * @param negativeText
	 *            Text of the button for negative user input.
	 * @param neutralText
	 *            Text of the button for neutral user input.
	 * @param buttonListener
	 *            The {@link DialogInterface.OnClickListener} the executes custom code for each button respectively.
	 */
	public static AlertDialog promptUser(Activity activity, String title, View dialogLayout, String positiveText,
			String negativeText, String neutralText, DialogInterface.OnClickListener buttonListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// dialogLayout must be a LinearLayout and must contain CustomDialog_titleText, or the cast
		// or the title lookup fails.
		LinearLayout dialogView = (LinearLayout) dialogLayout;

		String customFontName = activity.getString(R.string.custom_font_name);

		Button positiveButton = null;
		Button negativeButton = null;
		Button neutralButton = null;

		TextView titleContainer = (TextView) dialogLayout.findViewById(R.id.CustomDialog_titleText);
		titleContainer.setText(title);
		AlertDialog dialog;

		builder.setView(dialogView);
		// Only buttons with non-empty text are added.
		if (!StringUtils.isEmptyString(positiveText)) {
			builder.setPositiveButton(positiveText, buttonListener);
		}

		if (!StringUtils.isEmptyString(negativeText)) {
			builder.setNegativeButton(negativeText, buttonListener);
		}

		if (!StringUtils.isEmptyString(neutralText)) {
			builder.setNeutralButton(neutralText, buttonListener);
		}

		dialog = builder.show();

		// The title view is made visible through the shown dialog, after the builder has attached
		// the layout.
		dialog.findViewById(R.id.CustomDialog_titleText).setVisibility(View.VISIBLE);

		// getButton is checked for null before each button is styled.
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setBackgroundResource(R.drawable.button_background_dialog);

		}
		if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
			negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			negativeButton.setBackgroundResource(R.drawable.button_background_dialog);

		}

		if (dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
			neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutralButton.setBackgroundResource(R.drawable.button_background_dialog);

		}

		if (!StringUtils.isEmptyString(customFontName)) {
			Typeface customType = Typeface.createFromAsset(activity.getResources().getAssets(), "fonts/" + customFontName);
			titleContainer.setTypeface(customType);
			negativeButton.setTypeface(customType);
			positiveButton.setTypeface(customType);
			neutralButton.setTypeface(customType);
		}

		negativeButton.setTextColor(activity.getResources().getColor(R.color.DialogButtonTextColor));
		positiveButton.setTextColor(activity.getResources().getColor(R.color.DialogButtonTextColor));
		neutralButton.setTextColor(activity.getResources().getColor(R.color.DialogButtonTextColor));
		return dialog;
	}

	/**
	 * false uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
	 */
	public static void setVisibility(View view, boolean visibility) {
		if (visibility) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public static void showMediaInfo(Activity activity, String mediaSource, String mediaAuthor) {
		Resources res = activity.getResources();
		// fill
		final StringBuffer sMessage = new StringBuffer();
		// The message has two lines: the source prefix, a space and the source, then the author
		// prefix, a space and the author.
		sMessage.append(res.getString(R.string.picture_info_dialog_media_source_prefix))
				.append(" ").append(mediaSource).append("\n")
				.append(res.getString(R.string.picture_info_dialog_media_author_prefix))
				.append(" ").append(mediaAuthor);
		// show dialog
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		// There is no icon (-1), and the created dialog is not returned because only the OK button
		// closes it.
		prepareCommonDialog(
				activity,
				res.getString(R.string.dialog_ok),
				null,
				null,
				listener,
				-1,
				res.getString(R.string.picture_info_dialog_title),
				sMessage.toString()
				);
	}

	/**
	 * Provides the number of locations rounded down to tens (two digits) or hundreds (three or more digits).
	 *
	 * @param exactNumber
	 * @return the rounded number, or <code>null</code> if the number is 0
	 */
	public static String getCommunicatedLocationNumberFormat(int exactNumber) {
		// Numbers are rounded down by digit count. 0 gives null, 7 gives "7", 47 gives "40" and
		// 1234 gives "1200". The minus sign counts toward the length, so -47 has length 3 and
		// gives "0", because integer division truncates toward zero.
		String communicatedNumber;

		if (exactNumber == 0) {
			communicatedNumber = null;
		} else {
			communicatedNumber = String.valueOf(exactNumber);
		}

		if (communicatedNumber != null) {
			int length = communicatedNumber.length();
			if (length >= 2) {
				if (length == 2) {
					communicatedNumber = String.valueOf(exactNumber / 10 * 10);
				} else {
					communicatedNumber = String.valueOf(exactNumber / 100 * 100);
				}
			}
		}
		return communicatedNumber;
	}

	/**
	 * Converts the view's content to a bitmap.
	 *
	 * @param v
	 *            The view to be converted.
	 * @return A bitmap representation of the {@link View} content.
	 */
	public static Bitmap loadBitmapFromView(View v) {

		// Scale dimensions of returned Bitmap by the screen density.
		DisplayMetrics dm = v.getContext().getResources().getDisplayMetrics();
		// The bitmap size is the measured size times the screen density. For a 100 by 50 view at
		// density 2.0 that gives a 200 by 100 bitmap with 4 bytes per pixel. The view must already
		// be measured, because a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(
				Math.round(v.getMeasuredWidth() * dm.density),
				Math.round(v.getMeasuredHeight() * dm.density),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The view draws into the bitmap through the canvas, at the canvas's unscaled origin.
		v.draw(c);
		return b;
	}

	/**
	 * Uppercases the first character of a String.
	 *
	 * @param input
	 *            The String to be sanitized.
	 * @return
	 */
	public static String uppercaseFirstCharacter(String input) {
		// Empty input gives "", and otherwise only the first character changes, so "berlin"
		// becomes "Berlin" and the rest keeps its case.
		return StringUtils.isEmptyString(input) ? "" : Character.toUpperCase(input.charAt(0))
				+ input.subSequence(1, input.length()).toString();
	}

	/**
	 * shows an overlay containing the provided network status
	 *
	 * @param currentNetworkStatePopupWindow
	 *            the popup window if already set
	 * @param windowManager
	 *            the window manager instance to use
	 * @param newNetworkStatus
	 *            the desired network status
	 * @param networkStateOverlayView
	 *            the overlay view
	 * @param windowTokenSource
	 *            the view whose window the overlay is shown in
	 * @return the popup window instance
	 */
	public static PopupWindow showNetworkStateOverlay(
			PopupWindow currentNetworkStatePopupWindow,
			WindowManager windowManager,
			final NetworkManagerInterface.Status newNetworkStatus,
			View networkStateOverlayView,
			View windowTokenSource) {

		// An existing popup is reused. Otherwise a new focusable, wrap-content popup wraps the
		// overlay view. Any status other than ONLINE shows the offline text and icon.
		final PopupWindow networkStatePopupWindow = (currentNetworkStatePopupWindow == null) ? new PopupWindow(
				networkStateOverlayView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				true) : currentNetworkStatePopupWindow;
				TextView statusTextView = (TextView) networkStatePopupWindow.getContentView().findViewById(
						R.id.NetworkStateOverlay__StatusText);
				ImageView statusImageView = (ImageView) networkStatePopupWindow.getContentView().findViewById(
						R.id.NetworkStateOverlay__StatusImage);

				if (newNetworkStatus == NetworkManagerInterface.Status.ONLINE) {
					statusTextView.setText(R.string.network_state_overlay_online);
					statusImageView.setImageResource(R.drawable.network_overlay_icon_online);
				} else {
					statusTextView.setText(R.string.network_state_overlay_offline);
					statusImageView.setImageResource(R.drawable.network_overlay_icon_offline);
				}
				// The animation style is set before showAtLocation.
				networkStatePopupWindow.setAnimationStyle(R.style.network_state_overlay_animation);

				// only remove the view if it is attached to the currently active window
				if (networkStateOverlayView.getWindowToken() != null && networkStateOverlayView.getWindowToken().equals(windowTokenSource.getWindowToken())) {
					// The overlay view is removed from the window manager only when it is attached
					// to the same window as windowTokenSource. Removing it lets the popup show
					// that view again.
					windowManager.removeView(networkStateOverlayView);
				}
				// windowTokenSource supplies the window token, so that view must be attached to a
				// window when this is called.
				networkStatePopupWindow.showAtLocation(windowTokenSource, Gravity.CENTER, 0, 0);

				Runnable hideNetworkOverlay = new Runnable() {
					@Override
					public void run() {
						networkStatePopupWindow.dismiss();
					}
				};

				// new Handler() binds to the calling thread's Looper, so this method must run on a
				// thread with one, such as the main thread. Each call posts its own dismiss, which
				// runs NETWORK_STATUS_OVERLAY_DISMISS_DELAY milliseconds later.
				Handler overlayHideHandler = new Handler();
				overlayHideHandler.postDelayed(hideNetworkOverlay, NETWORK_STATUS_OVERLAY_DISMISS_DELAY);

				// The popup is returned so the caller can pass it back in on the next status
				// change.
				return networkStatePopupWindow;
	}

	/**
	 * Checks if the input text exceeds a certain character count and cuts off all characters from the cutoff onwards,
	 * appending the ellipsis ('...') to the end of the cut text snippet.
	 *
	 * @param inputText
	 *            The text which length should be checked
	 * @param cutoffLength
	 *            defines at which character the text should be cut off and appending of the ellipsis begins
	 * @return The input text is either returned as is, if its length is equal or less than the cutoff position or cut up to the cutoff position and appended with
	 *         the ellipsis indicator.
	 */
	public static String ellipsizeText(String inputText, int cutoffLength) {
		// With cutoff 3, "Berlin" becomes "Ber...", while "Ber" stays unchanged because the length
		// must exceed the cutoff.
		String resultText;

		// resultText either consists of the complete input or the part of the input up to cutoffLength and the ellipsis
		resultText = inputText.length() > cutoffLength
				? inputText.subSequence(0, cutoffLength).toString().concat(ELLIPSIS)
						: inputText;

				return resultText;
	}

	/**
	 * Shows the toast for roughly the given number of milliseconds by re-showing it while a countdown runs.
	 *
	 * @param toast
	 * @param millisecondsToShow
	 */
	public static void showLongToast(final Toast toast, int millisecondsToShow) {

		// Set the toast and duration
		toast.setDuration(Toast.LENGTH_SHORT);

		// If duration > 3.5 seconds -> CountDownTimer
		if (millisecondsToShow > 3500) {
			// Above 3500 ms, no single toast lasts long enough, so the toast is shown again on
			// each 500 ms tick of a countdown.
			toast.show();
			// onFinish adds one more short toast, about 2000 ms, after the countdown. So 6000 ms
			// gives a 4000 ms countdown plus that last toast, about 6 seconds in all.
			final int countdown = millisecondsToShow - 2000;

			// CountDownTimer runs its callbacks on the creating thread's Looper, so this must be
			// called from such a thread.
			new CountDownTimer(countdown, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (toast != null) {
						toast.show();
					}
				}

				@Override
				public void onFinish() {
					if (toast != null) {
						toast.show();
					}
				}
			}.start();
		} else if (millisecondsToShow > 2000) {
			// If duration > 2 seconds -> Long Toast
			toast.setDuration(Toast.LENGTH_LONG);
			// Between 2000 and 3500 ms a single LENGTH_LONG toast is shown. At 2000 ms or less the
			// toast keeps LENGTH_SHORT.
			toast.show();
		} else {
			// Else -> Short Toast
			toast.show();
		}
	}
}
