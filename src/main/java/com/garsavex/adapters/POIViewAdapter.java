/*
 * Builds the pages of a point-of-interest detail list from ServerSideChapter items. getView sends
 * a ServerSideChapterFakeAd item to one shared screen that holds either an interstitial ad or an
 * upgrade screen. Any other item becomes a location page: the location's texts, facts, reviews and
 * a wiki chapter are loaded, then used to fill the title bar, image area, counter buttons, an
 * ordered column of display elements, the reviews section and optional booking buttons. Most
 * controls get the one listener passed to setOnTouchListener, plus a string or Fact tag that the
 * listener can use to tell them apart. setPhotoManager, setOnTouchListener and setMetrics should
 * be called before views are requested, because image loading, control wiring and placeholder
 * sizing read those fields.
 */
package com.garsavex.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.activities.fragments.POIDetailFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.LocationType;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFakeAd;
import com.garsavex.models.Texts;
import com.garsavex.view.GalleryScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * mContext, mLayoutInflater, mFragment, getItem and inflate are not declared here, so they come
 * from AbstractListAdapter.
 */
public class POIViewAdapter extends AbstractListAdapter<ServerSideChapter> {
	/**
	 * Separator that collateFacts puts between the different values of facts that share a type.
	 */
	private static final String FACT_COLLATION_STRING = ", ";
	/**
	 * Placeholder height in density-independent units, used when a location has no image.
	 * setupImage multiplies it by mMetrics.density, so at density 2.0 it becomes 140 pixels.
	 */
	private static final int NO_IMAGE_PLACEHOLDER_HEIGHT = 70;
	private PhotoManager mPhotoManager = null;
	private View.OnTouchListener mOnTouchListener = null;
	private DisplayMetrics mMetrics = null;
	/**
	 * Created lazily by getDecorator, then reused to turn reviews, facts and the wiki chapter into
	 * skinned views.
	 */
	private POIViewAdapterDecorator mDecorator = null;
	
	/**
	 * Records what the fake-ad page currently shows. It stays None until
	 * getViewForPoiInterstitialAd builds one of the two screens.
	 */
	public enum PoiAdViewType {None, AdInterstitial, UpgradeScreen};
	/**
	 * Inflated on the first fake-ad request and returned for every later one, so the ad or upgrade
	 * screen is not rebuilt on each call.
	 */
	private View mAdScreenView = null;
	private PoiAdViewType poiAdViewType = PoiAdViewType.None;
	
	public PoiAdViewType getPoiAdViewType() {
		return poiAdViewType;
	}
	
	/**
	 * Passes a touch event to the cached ad screen so the host can deliver touches to it. Returns
	 * false while no ad screen has been inflated.
	 */
	public boolean displatchTouchEventOnPoiInterstitialView(MotionEvent event) {
		if (mAdScreenView != null)
			return mAdScreenView.dispatchTouchEvent(event);
		else return false;
	}
	
	/**
	 * The decorator is built the first time a view needs skinning, then shared by every later
	 * call.
	 */
	private POIViewAdapterDecorator getDecorator() {
		if (mDecorator == null) {
			mDecorator = new POIViewAdapterDecorator(this, mContext);
		}
		return mDecorator;
	}
	
	private View getViewForLocation(ServerSideChapter item, 
			int position, View convertView, ViewGroup parent) {
		boolean isEssentialsText = false;
		// An item counts as essentials text only when it reports exactly one possible child and
		// the fetch returns exactly one child whose item type is EssentialsTextItem. A failed
		// fetch is logged and leaves the flag false.
		if (item.getPossibleChildCount() == 1) {
			List<? extends ServerSideChapter> childs = null;
			try {
				childs = item.getChildChapters();
			} catch (OrMapperException e) {
				Log.e("garsavex", "Could not fetch child list", e);
			}
			
			if (childs != null && childs.size() == 1) {
				ServerSideChapter chapter = childs.get(0);
				isEssentialsText = (ServerSideChapter.ListItemType.EssentialsTextItem == chapter.getItemType());
				// The child list is closed right after the check, because it may be a ResultSet
				// that keeps a query open.
				closeList(childs);
			}
		}
	
		// A recycled row is reused as it is; the gallery item layout is inflated only when
		// convertView is null.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.poi_gallery_item, parent, false);
		}
		
		// Any exception while filling the view is logged, and the partly filled view is still
		// returned, so one failing location does not stop the list from drawing.
		try {
		   buildView(convertView, getItem(position), isEssentialsText);
		} catch (Exception e) {
			Log.e("garsavex", "Exception when building POI View", e);
		}		
		return convertView;
	}
	
	/**
	 * Holds the first ad view and its close button. It is created only once, so later calls
	 * reattach this same layout rather than the fragment's current interstitial view.
	 */
	private RelativeLayout interstitialRelativeLayout = null;
	/**
	 * Empties the ad screen's scroll view and tags the fragment's interstitial view so
	 * getViewForPoiInterstitialAd can find it later. Adds a close button wired to the shared touch
	 * listener and marks the state as AdInterstitial. mAdScreenView must already be inflated and
	 * mFragment must be a POIDetailFragment, since both are used without checks.
	 */
	private void setupInterstialAdView() {
		// reinit mAdScreenView
		GalleryScrollView galleryScrollView = (GalleryScrollView)mAdScreenView.findViewById(R.id.POIDetailActivity__ScrollView);
		galleryScrollView.removeAllViews();
		View adView = ((POIDetailFragment) mFragment).getInterstitialView();
		adView.setTag("POIDetailActivity_InterstitialAdView");

		Button closeButton = new Button(mContext);
		closeButton.setTag("POIDetailActivity_InterstitialCloseButton");
		closeButton.setBackgroundResource(R.drawable.button_close);
		closeButton.setClickable(true);
		closeButton.setOnTouchListener(mOnTouchListener);
		
		if (interstitialRelativeLayout == null) {
			interstitialRelativeLayout = new RelativeLayout(mContext);
			interstitialRelativeLayout.addView(adView);
			interstitialRelativeLayout.addView(closeButton);
		}
		galleryScrollView.addView(interstitialRelativeLayout);
		
		poiAdViewType = PoiAdViewType.AdInterstitial;
	}
	
	/**
	 * Returns the shared ad screen, or null after logging when the fragment is not a
	 * POIDetailFragment. Both branches look for the same tag, so whichever view is attached first
	 * stays in place. Once the upgrade screen is present, a later loaded ad does not replace it,
	 * and once the ad is present a later missing ad does not bring in the upgrade screen;
	 * poiAdViewType keeps the value set when that first view was built.
	 */
	private View getViewForPoiInterstitialAd(ServerSideChapterFakeAd fakeSSC, View convertView, ViewGroup parent) {
		View adScreen = null;
		
		if (false == (mFragment instanceof POIDetailFragment)) {
			Log.e("garsavex", "inconsitent state, fragment of POIViewAdapter for interstitial Ad must be POIDetailFragment");
		}
	
		else {
			if (mAdScreenView == null) {
				mAdScreenView = mLayoutInflater.inflate(R.layout.poi_interstitial_ad_layout, parent, false);
			} 
	
			// A non-null interstitial ad from the fragment selects the ad branch; otherwise the
			// upgrade screen is used.
			if (((POIDetailFragment) mFragment).getInterstitialAd() != null) {
				Log.d("garsavex", "ad: interstitial AD creating - AD");
				View cachedAdView = mAdScreenView.findViewWithTag("POIDetailActivity_InterstitialAdView");
				if (cachedAdView == null)
					setupInterstialAdView();
				adScreen = mAdScreenView;
			}
			else {
				Log.d("garsavex", "ad: no interstitial AD showing - upgrade screen");
			    // no ad loaded -> show upgrade screen from the data management controller's view
			
				// don't need to rebuild the upgrade screen every time
				// only first time
				View cachedAdView = mAdScreenView.findViewWithTag("POIDetailActivity_InterstitialAdView");
				if (cachedAdView == null) {
					Log.d("garsavex", "ad: no interstitial AD creating - upgrade screen");
					
					// The upgrade content is the data management controller's own view. It is
					// moved into the scroll view and given the ad tag so the lookup above finds it
					// next time.
					View dataManagmentPreferenceView = ((POIDetailFragment)mFragment).getDataManagementController().getView();
					dataManagmentPreferenceView.setTag("POIDetailActivity_InterstitialAdView");
					
					GalleryScrollView galleryScrollView = (GalleryScrollView)mAdScreenView.findViewById(R.id.POIDetailActivity__ScrollView);
					galleryScrollView.removeAllViews();
					galleryScrollView.addView(dataManagmentPreferenceView);
					
					poiAdViewType = PoiAdViewType.UpgradeScreen;
					
					Log.d("garsavex", "ad: finish creating upgrade screen");
				}
				adScreen = mAdScreenView;
			}
		}

		return adScreen;
	}
	
	// overriding standard list view
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("garsavex", POIViewAdapter.class.getSimpleName() + ": getView(position: " + position);
		
		View view = null;
		ServerSideChapter item = getItem(position);
		// Fake-ad items skip the location path completely and share one view no matter what
		// convertView is.
		if (item instanceof ServerSideChapterFakeAd) {
			Log.i("garsavex", "FAKE SSC: getView(position: " + position);
			view = getViewForPoiInterstitialAd((ServerSideChapterFakeAd)item, convertView, parent);
		}
		else {
			view = getViewForLocation(item, position, convertView, parent);
		}
		return view;
	}
	
	/**
	 * Each string in the poi_detail_elements_display_order array must match one of these constant
	 * names exactly, because getElementsOrder maps them with valueOf.
	 */
	private static enum PoiElementsOrder {Unknown, Teaser, OpeningHoursFact, AddressFact, Description,
		WikiUrl, Facts, Feedback, LocatedIn};
	
	private List<PoiElementsOrder> getElementsOrder() {
		String[] elementsOrderString = mContext.getResources().getStringArray(R.array.poi_detail_elements_display_order);
		List<PoiElementsOrder> elementsOrder = new ArrayList<PoiElementsOrder>();
		
		// An unknown string makes valueOf throw IllegalArgumentException. When the array is empty,
		// the fallback order below is used. That order lists neither OpeningHoursFact nor
		// AddressFact, so those facts stay in the general Facts list.
		if (elementsOrderString.length > 0) {
			for (String elementOrderString:elementsOrderString) {
				PoiElementsOrder elementOrderEnum = PoiElementsOrder.valueOf(elementOrderString);
				elementsOrder.add(elementOrderEnum);
			}
		}
		
		else {	
			// create default order
			
			elementsOrder.add(PoiElementsOrder.Teaser);
			elementsOrder.add(PoiElementsOrder.Description);
			elementsOrder.add(PoiElementsOrder.LocatedIn);
			elementsOrder.add(PoiElementsOrder.WikiUrl);
			elementsOrder.add(PoiElementsOrder.Facts);
			elementsOrder.add(PoiElementsOrder.Feedback);
		}
		
		return elementsOrder;
	}
	
	private LinearLayout getDisplayElementsContainer(View view) {
		return ((LinearLayout) view.findViewById(R.id.POIDetail_DisplayElementsPlaceHolder));
	}
	
	/**
	 * Linear search that returns the first fact of the given type. It returns null when nothing
	 * matches or the list is empty.
	 */
	private Fact getFact(FactType factType, List<Fact> facts) {
		Fact foundFact = null;
		for (Fact fact:facts) {
			if (fact.getTypeId() == factType) {
				foundFact = fact;
				break;
			}
		}
		
		return foundFact;
	}
	
	private void addDisplayElements(View view, Location location, Language language, Texts texts, List<Fact> inputFacts,
			Chapter wikiChapter) {
		
		// Works in two passes over the configured order. The first pass takes the opening-hours
		// and address facts out of a private copy of the facts, so they show only in their own
		// slot even when Facts comes before them. For example, with order [Facts, AddressFact] and
		// facts [ADDRESS, PHONE], Facts shows only PHONE and the address follows it. The second
		// pass appends the views in order.
		List <PoiElementsOrder> elementsOrder = getElementsOrder();
		// Working on a copy leaves inputFacts unchanged, which matters because buildView closes
		// that list afterwards.
		List<Fact> allFacts = new ArrayList<Fact>();
		allFacts.addAll(inputFacts);
		
		LinearLayout placeholder = getDisplayElementsContainer(view);
		
		Fact openingHoursFact = null;
		Fact addressFact = null;
		
		for (PoiElementsOrder element:elementsOrder) {
			switch (element) {
				case OpeningHoursFact: {
					openingHoursFact = getFact(FactType.OPENING_HOURS, allFacts);
					if (openingHoursFact != null) { 
							// pop from list because openingHoursFact
							// should only be included in separated view
						allFacts.remove(openingHoursFact);
					}
					break;
				}
				
				case AddressFact: {
					addressFact = getFact(FactType.ADDRESS, allFacts);
					if(addressFact != null) { 
						// pop from list because addressFact should only be
						// included in separated view
						allFacts.remove(addressFact);
					}
					break;
				}
				
				default:
					break;
			}
		}
		
		for (PoiElementsOrder element:elementsOrder) {
			switch(element) {
				case OpeningHoursFact: {
					if (openingHoursFact != null)
						addFact(placeholder, openingHoursFact);
					break;
				}

				case AddressFact: {
					if (addressFact != null)
						addFact(placeholder, addressFact);
					break;
				}
			
				case Teaser: {
						addTeaser(placeholder, texts);
						break;
				}
	
			
				case Description: {
					addDescription(placeholder, texts);
					break;
				}
			
				case WikiUrl: {
				   if (wikiChapter != null) {
					   addWikiChapterFact(placeholder, wikiChapter);
				   }
				   break;
				}
			
				case Facts: {
					addFactViews(placeholder, allFacts);
					break;
				}
				
				case Feedback: {
					addFeedbackButton(placeholder);
					break;
				}
			
				case LocatedIn: {
					// The located-in entry is added only when the texts carry a non-empty parent
					// name.
					if (!StringUtils.isEmptyString(texts.getParentsName())) {							
						addLocatedInFact(location, texts, language, placeholder);
					}
					break;
				}
			
				default:
					break;
			}	
		}
	}
	
	private void buildView(View view, ServerSideChapter objectToDisplay, boolean isEssentialsText) {
		// All location data is fetched in one try block. A failed lookup is only logged here, and
		// any exception that follows from the missing data is caught in getViewForLocation.
		Location location = objectToDisplay.getLocation();
		Language language = objectToDisplay.getLanguage();

		Texts texts = null;
		List<Fact> facts = null;
		List<Review> reviews = null;
		Chapter wikiChapter = null;
		try {
			texts = location.getTexts(language);
			facts = location.getFacts(language);
			reviews = location.getReviews();
			wikiChapter = location.getChapter(language, 1);
		}
		catch (OrMapperException e) {
			Log.e("garsavex", "Retrieving location data failed for " + objectToDisplay, e);
		}

		String sTitle = texts.getName();
		int nVotes = location.getVotes();
		int nReviews = reviews.size();
		
		setupTitleBar(view, objectToDisplay);
		
		// Essentials-text pages show only the teaser and description, and hide the reviews,
		// picture and central button areas.
		if (isEssentialsText) {
			LinearLayout placeholderView = getDisplayElementsContainer(view);
				
			addTeaser(placeholderView, texts);
			addDescription(placeholderView, texts);
			
			view.findViewById(R.id.linearLayoutForReviews).setVisibility(View.GONE);
			view.findViewById(R.id.linearLayoutForPicture).setVisibility(View.GONE);
			view.findViewById(R.id.linearLayoutCentralButtons).setVisibility(View.GONE);		
		} else {
			// The ordinary path fills the image area and counter buttons, then the ordered display
			// elements, then the reviews.
			setupImage(view, location);
			setupTopButtons(view, objectToDisplay, nReviews, nVotes);
			
				// populate scrollview
			addDisplayElements(view, location, language, texts, facts, wikiChapter);
			addReviews(view, sTitle, reviews);
			
			// add booking button (Hotel, Restaurants, special activities etc)
			if (location.getCategoryId() == 7 &&
					mContext.getResources().getString(R.string.show_additional_booking_button).length() != 0 || 
					mContext.getResources().getString(R.string.show_additional_booking_button_email_starts_with).length() != 0) {
				// Since && binds tighter than ||, this branch is taken when the category id is 7
				// and the booking marker string is configured, or whenever the e-mail prefix
				// string is configured, whatever the category.
				addBookingButton(view, facts);
			}
			else if (mContext.getResources().getBoolean(R.bool.enable_general_bookable_location_book_button) &&
					(location.getCategoryId() == 7 ||
					 location.getCategoryId() == 8 ||
					 location.getCategorySubId() == LocationType.RESTAURANT.getId() ||
					 location.getCategorySubId() == LocationType.TOUR_ACTIVITY.getId())) {
				// Otherwise, the general booking flag enables the button for category ids 7 and 8
				// and for the restaurant and tour-activity subcategories.
				addBookingButton(view, facts);
			}
		}
		
		// Both lists are closed after their last use in case they are ResultSets. closeList
		// accepts null.
		closeList(facts);
		closeList(reviews);
	}

	/**
	 * Scans every fact and lets a later match override an earlier one, so the last qualifying fact
	 * is used. No button is added when no fact qualifies.
	 */
	private void addBookingButton(View view, List<Fact> facts) {
		Fact bookingFact = null;
		int resId = R.drawable.descriptionlogohotelscombined_booknow_x2;
		for (Fact fact : facts) {
			if (fact.getTypeId() == FactType.EXTERNAL_LINK) {
				// An external link qualifies when its value contains the configured marker string.
				// Note that an empty marker is skipped here, because contains("") would match
				// every link.
				if (mContext.getResources().getString(R.string.show_additional_booking_button).length() != 0) {
					if (fact.getValue().contains(mContext.getResources().getString(R.string.show_additional_booking_button))) {
						bookingFact = fact;
					}
				}
				
				// When the general booking flag is on, any external link qualifies and the image
				// switches to the other drawable.
				if (mContext.getResources().getBoolean(R.bool.enable_general_bookable_location_book_button)) {
					bookingFact = fact;
					resId = R.drawable.descriptionlogovisitaruba_booknow_x2;
				}
			}
			else if (fact.getTypeId() == FactType.EMAIL) {
				// An e-mail fact qualifies only when a prefix is configured and the address starts
				// with it.
				if (mContext.getResources().getString(R.string.show_additional_booking_button_email_starts_with).length() != 0 &&
					fact.getValue().startsWith(mContext.getResources().getString(R.string.show_additional_booking_button_email_starts_with))) {
					bookingFact = fact;
					resId = R.drawable.descriptionlogovisitaruba_booknow_x2;
				}
			}
		}
		
		if (bookingFact != null) {
			/*
			 * add book-now button on top of the text layout and below the reviews
			 */
			View bookButtonView = View.inflate(mContext, R.layout.poi_booking_button, null);
			// Tagging the button with the booking Fact lets the touch listener read the booking
			// target from the view.
			ImageView btn_book = (ImageView)bookButtonView.findViewById(R.id.poi_booking_button);
			btn_book.setImageResource(resId);
			btn_book.setOnTouchListener(mOnTouchListener);
			btn_book.setTag(bookingFact);
			LinearLayout linearLayoutForText = (LinearLayout) view.findViewById(R.id.POIDetailActivity_linearLayoutForText);
			linearLayoutForText.addView(bookButtonView, 0);
			linearLayoutForText.setVisibility(View.VISIBLE);
			
			// A second, separately inflated button is needed because a view can have only one
			// parent. This copy goes at the end of the reviews section, while the first one sits
			// at index 0 of the text layout.
			View bookButtonView2 = View.inflate(mContext, R.layout.poi_booking_button, null);
			ImageView btn_book2 = (ImageView)bookButtonView2.findViewById(R.id.poi_booking_button);
			btn_book2.setImageResource(resId);
			btn_book2.setOnTouchListener(mOnTouchListener);
			btn_book2.setTag(bookingFact);
			LinearLayout linearLayoutForReviews = (LinearLayout) view.findViewById(R.id.linearLayoutForReviews);
			linearLayoutForReviews.addView(bookButtonView2);
		}
	}
		
	/** close-call for {@code ResultSet.close()} */
	private void closeList(@SuppressWarnings("rawtypes") List list) {
		// Closes the list only when it is a ResultSet. Null and plain lists are ignored.
		if (list != null && list instanceof ResultSet) {
			((ResultSet)list).close();
		}
	}
	
	// set POI Name && POI Categorie
	// titleBar:
	//   upper: Categorie
	//   lower: Name
	private void setupTitleBar(View view, ServerSideChapter item) {
		// If the texts lookup fails, the title bar is left as it was and the method returns early.
		ViewGroup titleBar = (ViewGroup) view.findViewById(R.id.POIDetailActivity__TitleBar);
		
		Location location = item.getLocation();
		Language language = item.getLanguage();
		Texts texts;
		
		try {
			texts = location.getTexts(language);
		} catch (OrMapperException e) {
			Log.e("garsavex", "Retrieving location data failed for " + item, e);
			return;
		}

		TextView nameView = (TextView) titleBar.findViewById(R.id.AbstractActivity__TitleBar_LowerTextView);
		nameView.setText(texts.getName());
		// Every POI gets the same fixed content description, rather than its name.
		nameView.setContentDescription("TitlebarPOI_Title");

		TextView catView = (TextView) titleBar.findViewById(R.id.AbstractActivity__TitleBar_UpperTextView);
		catView.setText(texts.getCategorySubName());
		
	    Log.d("garsavex", "nameView: " + texts.getName());
	    Log.d("garsavex", "catView: " + texts.getCategorySubName());
	}
	
	private void addReviews(View view, String sTitle, List<Review> reviews) {
		LinearLayout linearLayoutForReviews = (LinearLayout) view.findViewById(R.id.linearLayoutForReviews);
		LinearLayout reviewContainer = (LinearLayout)view.findViewById(R.id.POIDetailActivity__ReviewContainer);
		
		// When enabled, the header shows the title, the reviews label and the count in
		// parentheses, or an invitation text when there are no reviews.
		if (mContext.getResources().getBoolean(R.bool.poi_detail_reviews_show_numbers)) {
			View seperator = inflate(R.layout.poi_review_header, null);
			TextView seperatorText = (TextView) seperator.findViewById(R.id.PoiDetailView__reviewSeperatorText);
	
			if (reviews.size() != 0)
				seperatorText.setText(sTitle + " " + mContext.getString(R.string.ssc_reviews) + " (" + reviews.size() + ")");
			else
				seperatorText.setText(mContext.getString(R.string.ssc_reviews_be_first));
			
			linearLayoutForReviews.addView(seperator);
		}   	
		
		// The add-review button is looked up inside the review container, not in
		// linearLayoutForReviews.
		Button addReviewButton = (Button)reviewContainer.findViewById(R.id.POIDetailActivity__add_review_btn);
		addReviewButton.setTag("POIDetailActivity__add_review_btn");
		addReviewButton.setOnTouchListener(mOnTouchListener);
		
		if (mContext.getResources().getBoolean(R.bool.poi_detail_reviews_show_bar)) {
			TextView reviewTitlebar = (TextView) reviewContainer.findViewById(R.id.AbstractActivity__TitleBar_LowerTextView);
			reviewTitlebar.setText(mContext.getResources().getString(R.string.poi_detail_reviews));
		}
		
		// add review to view
		for (Review review : reviews) {
			// Each review is preceded by a fresh separator line.
			linearLayoutForReviews.addView(getLine());
			View reviewViewSkinned = getDecorator().skinViewForReviews(review);
			linearLayoutForReviews.addView(reviewViewSkinned);
		}
	}
	
	private void addTeaser(LinearLayout parentView, Texts texts) {
		String teaser = texts.getTeaser();
		
		// add teaser to view
		View viewToSkin = inflate(R.layout.poi_teaser, null);
		TextView teaserView = (TextView) viewToSkin.findViewById(R.id.POIDetailActivity_poiTeaserTextView);
		
		// The teaser layout is inflated on every call but attached only when the teaser is
		// non-empty. The teaser is treated as HTML.
		if (!TextUtils.isEmpty(teaser)) {
			teaserView.setVisibility(View.VISIBLE);
			teaserView.setText(Html.fromHtml(texts.getTeaser()));
			parentView.addView(viewToSkin);
		}		
	}
		
	/*
	 * Add description view to DisplayElements Layout
	 */
	private void addDescription(LinearLayout parentView, Texts texts) {
		// add text to view
		View viewToSkin = inflate(R.layout.poi_description, null);
		// The description must be non-null, because its length is read without a check. An empty
		// description adds nothing.
		TextView tView = (TextView) viewToSkin.findViewById(R.id.POIDetailActivity_poiTextView);
		if (mContext.getResources().getBoolean(R.bool.use_serif_typeface_for_running_text))
			tView.setTypeface(Typeface.SERIF);
		TextView byView = (TextView) viewToSkin.findViewById(R.id.POIDetailActivity_poiTextBy);
		ImageView logoView = (ImageView) viewToSkin.findViewById(R.id.POIDetailActivity__poiCompanyImage);
		
		if (texts.getDescription().length() != 0) {
			tView.setVisibility(View.VISIBLE);
			String desc = texts.getDescription();
			// Line breaks are converted by StringUtils before HTML parsing, because Html.fromHtml
			// ignores plain newlines.
			tView.setText(Html.fromHtml(StringUtils.htmlReplaceLineBreaks(desc)));
			// The byline and logo appear only when the hide flag is off and ModelHelper returns a
			// non-zero drawable id for the author. A zero id hides them again.
			if (!mContext.getResources().getBoolean(R.bool.poi_detail_hide_author_image_logo)) {
				byView.setVisibility(View.VISIBLE);
				logoView.setVisibility(View.VISIBLE);
				int authorId = texts.getAuthorId();
				int id = ModelHelper.authorImageResourceForAuthorId(authorId);
				if (id == 0) {
					byView.setVisibility(View.GONE);
					logoView.setVisibility(View.GONE);
				} else {
					Resources res = mContext.getResources();
					logoView.setImageDrawable(res.getDrawable(id));
				}
			}
			else {
				byView.setVisibility(View.GONE);
				logoView.setVisibility(View.GONE);
			}
			
			parentView.addView(viewToSkin);
		}
	}
	
	private void setupImage(View view, Location location) {
		Button newPicButton = (Button) view.findViewById(R.id.POIDetailActivity_poiNewPictureButton);
		newPicButton.setOnTouchListener(mOnTouchListener);
		newPicButton.setTag("POIDetailActivity_poiNewPictureButton");

		// The upload button stays in the layout even when disabled, because INVISIBLE keeps its
		// space.
		if (mContext.getResources().getBoolean(R.bool.disable_image_upload)) {
			newPicButton.setVisibility(View.INVISIBLE);
		} else {
			newPicButton.setVisibility(View.VISIBLE);
		}
		
		// Build.VERSION.SDK is a string, so it is parsed to pick a background by API level.
		if (Integer.valueOf(Build.VERSION.SDK) >= 12) {
			newPicButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.coverflow_button_background));
		} else {
			newPicButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.coverflow_button_background_2));
		}
		
		Button picInfoButton = (Button) view.findViewById(R.id.POIDetailActivity_poiPictureInfoButton);
		picInfoButton.setTag("POIDetailActivity_poiPictureInfoButton");
		
		Button locationMediaButton = (Button) view.findViewById(R.id.POIDetailActivity_LocationMediaButton);
		locationMediaButton.setTag("POIDetailActivity_LocationMediaButton");
		
		ImageView imageView = (ImageView) view.findViewById(R.id.POIDetailActivity_poiPictureView);
		
		// Only pages with an image wire the info button. The media button is shown only when the
		// location has images; a failed query just leaves it in its layout state.
		if (location.getHasImage()) {
			// Requires setPhotoManager to have been called. The image loads asynchronously into
			// imageView.
			mPhotoManager.decorateAsync(mContext.getApplicationContext(), imageView, location.getLocationId(),
					mPhotoManager.getCoverFlowFormat(mContext.getApplicationContext()));
			newPicButton.setText("");
			
			// setup info button
			picInfoButton.setOnTouchListener(mOnTouchListener);
			
			try {
				if (location.getLocationImages().size() != 0) {
					locationMediaButton.setVisibility(View.VISIBLE);
					locationMediaButton.setOnTouchListener(mOnTouchListener);
					locationMediaButton.setTag("POIDetailActivity_LocationMediaButton");
				}
			} catch (OrMapperException e) {
				e.printStackTrace();
			}
		} else {
			boolean defaultImageEnabled = mContext.getResources().getBoolean(R.bool.poi_detail_show_default_image);
			if(!defaultImageEnabled) {
				// The image view's parent must be a FrameLayout, since it is cast directly. Hiding
				// the parent removes the whole image area.
				FrameLayout imageFrameLayout = (FrameLayout)imageView.getParent();
				imageFrameLayout.setVisibility(View.GONE);
			}
			else {
				picInfoButton.setVisibility(View.GONE);
				newPicButton.setText(R.string.poi_detail_add_first_photo);
				// Requires setMetrics to have been called; the height becomes the placeholder
				// units times the screen density.
				imageView.getLayoutParams().height = (int) (NO_IMAGE_PLACEHOLDER_HEIGHT * mMetrics.density);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);		
			}
		}
	}
		
	private void setupTopButtons(View view, ServerSideChapter objectToDisplay, int nReviews, int nVotes) {
	     // retrieve the three buttons that represent number of reviews, number of votes and the distance to the poi
		 Button votesButton = (Button) view.findViewById(R.id.POIDetailActivity__VotesButton);
		 Button reviewsButton = (Button) view.findViewById(R.id.POIDetailActivity__ReviewButton);
	     Button distanceButton = (Button) view.findViewById(R.id.POIDetailActivity__DistanceButton);			
			
	     // Counter buttons share the touch listener and are told apart by their tags.
	     votesButton.setOnTouchListener(mOnTouchListener);
	     votesButton.setTag("POIDetailActivity__VotesButton");
	     reviewsButton.setOnTouchListener(mOnTouchListener);
	     reviewsButton.setTag("POIDetailActivity__ReviewButton");
			
	    // Labels read as the count followed by the localized word, for example 3 and the reviews
	    // label.
	    String nReviewsAsString = nReviews + " " + mContext.getString(R.string.ssc_reviews);
	    String nVotesAsString = nVotes + " " + mContext.getString(R.string.ssc_votes);
			    	
	    votesButton.setText(nVotesAsString);
	    reviewsButton.setText(nReviewsAsString);
		
	    // Locations without a position hide the distance button. For the rest, the button opens
	    // the map whether it shows a distance or the show-in-map text.
	    if (objectToDisplay.getLocation().hasPosition()) {
	    	float distance = LocationManager.calculateDistance(objectToDisplay.getLocation());
	    	// A distance of zero or less, such as when no distance can be formed, falls back to
	    	// the show-in-map text.
	    	if (distance > 0) {
	    		String distanceButtonText = ViewHelper.distanceStringRepresentation(distance);
	    		distanceButton.setText(distanceButtonText);
	    	}
	    	else {
	    		int showInMapResourceId = R.string.ssc_show_in_map;
	    		distanceButton.setText(showInMapResourceId);
	    	}
	    	distanceButton.setTag("POIDetailActivity__btn_show_map");
	    	distanceButton.setOnTouchListener(mOnTouchListener);
	    } else {
			distanceButton.setVisibility(View.GONE);
		}
	}
	
	private void addFactViews(LinearLayout placeholder, List<Fact> facts) {
		
		List<Fact> sortedFacts = new ArrayList<Fact>(facts);		
		
		// sort facts by links
		Collections.sort(sortedFacts, new Comparator<Fact>() {
			@Override
			public int compare(Fact f1, Fact f2) {
				// Linkable facts sort before non-linkable ones, and the comparator calls other
				// pairs equal. Collections.sort is stable, so the original order is kept within
				// each group.
				boolean f1Link = f1.getTypeId().isLinkable(); 
				boolean f2Link = f2.getTypeId().isLinkable();
				
				if (f1Link && f2Link == false) {
					return -1;
				} else if (f2Link && f1Link == false) {
					return 1;
				}
				return 0;
			}
		});
		
		// combine facts of the same type, joining their values with a comma
		List<Fact> collatedFacts = collateFacts(sortedFacts);
		
		// iterate facts
		for (Fact fact : collatedFacts) {
			// Each collated fact gets its own separator and skinned view through addFact.
			addFact(placeholder, fact);
		}
	}
	
	/**
	 * The wiki chapter is shown as a fact-like row, preceded by a separator.
	 */
	private void addWikiChapterFact(LinearLayout placeholder, Chapter wikiChapter) {
		placeholder.addView(getLine());
		placeholder.addView(getDecorator().skinWikiFactView(wikiChapter));		
	}

	/**
	 * A separator line is added before every fact view, so the facts in the column are visually
	 * split.
	 */
	private void addFact(LinearLayout placeholder, Fact fact) {
		placeholder.addView(getLine());
		
		View viewToSkin = getDecorator().skinFactView(fact);
		placeholder.addView(viewToSkin);		
	}
	
	/**
	 * Merges facts by type while keeping the order in which each type first appears. For example,
	 * [PHONE "1", EMAIL "a", PHONE "2"] becomes [PHONE "1, 2", EMAIL "a"].
	 */
	public static List<Fact> collateFacts(List<Fact> facts) {
		Map<FactType, Fact> collatedFacts = new HashMap<FactType, Fact>();
		List<FactType> collatedFactsOrdering = new ArrayList<FactType>();
		
		// go over every fact and check if a matching collated fact already exists
		for (Fact fact : facts) {		
			if (collatedFacts.containsKey(fact.getTypeId())) {
				Fact collatedFact = collatedFacts.get(fact.getTypeId());
				
				// only add different values
				if (collatedFact.getValue().equals(fact.getValue()) == false) {
					// The first fact of each type is changed in place, so the caller's Fact
					// objects carry the joined value afterwards. A value is compared with the
					// whole joined string, not with each earlier value.
					collatedFact.setValue(collatedFact.getValue() + FACT_COLLATION_STRING + fact.getValue());
				}
			}
			else {
				collatedFacts.put(fact.getTypeId(), fact);
				collatedFactsOrdering.add(fact.getTypeId());
			}
		}
		
		// iterate over the collated facts in the original order and add to collated list
		List<Fact> collated = new ArrayList<Fact>();
		// Facts are read back in first-seen order, because HashMap iteration order is unspecified.
		for (FactType factType : collatedFactsOrdering) {
			collated.add(collatedFacts.get(factType));
		}
			
		return collated;
	}
	
	private void addFeedbackButton(LinearLayout parentView) {
		// Add feedback button if a feedback address is configured
		View feedbackButtonView = inflate(R.layout.poi_feedback_button, null);
		
		// The feedback button is attached only when a feedback e-mail address is configured.
		if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.feedback_email_address))) {
			Button feedbackButton = (Button) feedbackButtonView.findViewById(R.id.POIDetailActivity_Button__Feedback);
			feedbackButton.setOnTouchListener(mOnTouchListener);
			feedbackButton.setTag("POIDetailActivity_Button__Feedback");
			parentView.addView(feedbackButtonView);
		}	
		else {
			feedbackButtonView.setVisibility(View.INVISIBLE);
		}
	}

	private void addLocatedInFact(Location location, Texts texts,
			Language language, LinearLayout placeholder) {
			// add located in
			Fact locatedInFact = new Fact();
			// Builds a Fact that is not stored anywhere, so the parent name shows in the same
			// style as the other facts.
			locatedInFact.setLanguage(language);
			locatedInFact.setLocationId(location.getLocationId());
			locatedInFact.setType(mContext.getString(R.string.poi_detail_parentsName_fact_name));
			locatedInFact.setTypeId(FactType.LOCATED_IN);
			locatedInFact.setValue(texts.getParentsName());
			addFact(placeholder, locatedInFact);
	}
	
	protected View getLine() {
		// A new separator is inflated on every call, because one view instance cannot be added to
		// several parents.
		View viewToSkin = inflate(R.layout.poi_horizontal_separator, null);
		return viewToSkin;
	}
	
	public void setPhotoManager(PhotoManager photoManager) {
		mPhotoManager = photoManager;
	}
	
	/**
	 * Sets the touch listener for the list items
	 */
	public void setOnTouchListener(View.OnTouchListener onClickListener) {
		// The same listener instance is attached to many controls across pages, and each control
		// is identified by its tag.
		mOnTouchListener = onClickListener;
	}
	
	public View.OnTouchListener getOnTouchListener() {
		return mOnTouchListener;
	}
	
	/**
	 * Display metrics are only read to size the placeholder when a location has no image.
	 */
	public void setMetrics(DisplayMetrics mMetrics) {
		this.mMetrics = mMetrics;
	}
}
