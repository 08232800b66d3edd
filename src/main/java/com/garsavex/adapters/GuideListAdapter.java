package com.garsavex.adapters;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.view.DownloadStatusWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Class that manages the views used in a ListView that contains {@link Guide} items.
 * The prepared views can be hand over to {@link ListView#setAdapter(ListAdapter)}
 * to display {@link Guide} items in a {@link ListView}.</p>
 * 
 */
public class GuideListAdapter<T extends Guide> extends AbstractListAdapter<T> implements PhotoManagerUser, AbsListView.OnScrollListener {
	
	/**
	 * Item indices below this get an immediate async image load while skinning; later ones wait
	 * for the idle-scroll pass.
	 */
	private static final int LISTITEM_COUNT = 6;
	
	/** 
     * Text size of the upper left line. 
     **/
    private static final float TEXT_SIZE_DEFAULT = 12;
    
    /** 
     * Text size of 1st line. 
     **/
    private static final float TEXT_SIZE_GUIDE_TITLE = 18;
	
	/** The sections in this adapter, along with their index. */
	private static final int UPPER_SECTION_HEADER_NEAREST_GUIDE = 0;
	/**
	 * Both are adapter positions, so the nearest guide alone sits at position 1 and the remaining
	 * guides start at position 3.
	 */
	private static final int BOTTOM_SECTION_HEADER_NEAREST_GUIDE = 2;
	/**
	 * getCount adds one row per entry and getItemPosition subtracts one per entry at or before a
	 * position.
	 */
	private static final int mSectionHeaderIndices[] = { UPPER_SECTION_HEADER_NEAREST_GUIDE, BOTTOM_SECTION_HEADER_NEAREST_GUIDE };
	
	public static final ImageFormat GUIDE_LIST_IMAGE_FORMAT = ImageFormat.F100x100;
	
    private boolean mBusy;
    private ImageView mImageView;
	
	// the photo manager
	private PhotoManager mPhotoManager = null;
	
	private boolean mIsDownloadedList = false;
	
	private boolean mShowNearestGuide = true;
	
	/**
	 * Views are recycled, so every field is reset before it is filled. Here, position is the item
	 * index from getItemPosition, not the adapter position.
	 */
	protected void skinViewForServerSideChapterItem(View viewToSkin, Guide item, int position) throws Exception {
        // reset everything that needs to be resetted to prevent
        // strange mixed up views
		TextView titleView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__TitleView);
        titleView.setText(null);
        titleView.setTextSize(TEXT_SIZE_GUIDE_TITLE);
        
        ImageView imgView = (ImageView) viewToSkin.findViewById(R.id.GuideListItemView__IconView);
        imgView.setImageResource(R.drawable.guide_pic_not_loaded);
        
        ImageView nextIndicatorView = (ImageView) viewToSkin.findViewById(R.id.GuideListItemView__GotoNextActivityImageView);
        nextIndicatorView.setImageBitmap(null);
        
        TextView lowerRightTextView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__ChildCountTextView);
        lowerRightTextView.setText(null);
        
        TextView upperLeftTextView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__UpperLeftTextView);
        upperLeftTextView.setText(null);
        upperLeftTextView.setTextSize(TEXT_SIZE_DEFAULT);
        
        LinearLayout upperRightContainer = (LinearLayout) viewToSkin.findViewById(R.id.ServerSideChapterContentView__UpperRightInformationContainer);
        if (item instanceof TransientGuide) {
        	upperRightContainer.setVisibility(View.VISIBLE);
        	TextView upperRightTextView = (TextView) upperRightContainer.findViewById(R.id.ServerSideChapterContentView__UpperRightInformationTextView);
    		
        	// number of locations as communicated for the guide
        	int actualNumberOfLocations = ((TransientGuide) item).getCommunicatedNumberOfLocations();
        	
        	String numberOfLocationsFormatted = ViewHelper.getCommunicatedLocationNumberFormat(actualNumberOfLocations);
        	if (!StringUtils.isEmptyString(numberOfLocationsFormatted)) {
        		
        		String numberOfLocationsText;
        		// Below ten a fixed text without the number is shown; from ten on, the formatted
        		// count goes into the string.
        		if (actualNumberOfLocations < 10) {
        			numberOfLocationsText = mContext.getString(R.string.guide_list_guide_location_count_less_than_10);
        		} else {
        			numberOfLocationsText = mContext.getString(R.string.guide_list_guide_location_count, numberOfLocationsFormatted);
        		}
        		
        		upperRightTextView.setText(numberOfLocationsText);
        		upperRightTextView.setVisibility(View.VISIBLE);
        	} else {
        		upperRightContainer.setVisibility(View.GONE);
        	}
        	
        } else {
        	upperRightContainer.setVisibility(View.GONE);
        }
        
        Texts texts = item.getTexts(item.getLanguage());
        upperLeftTextView.setText(texts.getCategorySubName());
        titleView.setText(item.getName());

        // the position starts counting by 0, so if position is 5 that means there are nearly 6 items saved in the view
        if (position < LISTITEM_COUNT) {
        	// Runs only for the first LISTITEM_COUNT item indices (0 to 5). These start loading
        	// without waiting for the list to stop scrolling.
        	mPhotoManager.decorateAsync(mContext, imgView, item.getLocationId(), GUIDE_LIST_IMAGE_FORMAT);
        }
        
        // When the image is not available yet, the guide kept in the tag lets onScrollStateChanged
        // load it once scrolling stops.
        if (mPhotoManager.decorate(mContext, imgView, item.getLocationId(), GUIDE_LIST_IMAGE_FORMAT)) {
        	// image is already set, nothing to load later
        	imgView.setTag(null);
		} else {
			// keep the guide in the tag for a later update of the UI
			imgView.setTag(item);
		}
        
        // add votes count and added to trip count
        int numberOfVotes = item.getVotes();
        TextView votesView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__VotesTextView);
        ImageView votesImageView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__VotesImageView);
        // Count and icon are hidden together when there are no votes. The same rule applies to the
        // added-to-trip pair below.
        ViewHelper.setVisibility(votesView, (numberOfVotes > 0));
        ViewHelper.setVisibility(votesImageView, (numberOfVotes > 0));
        
        if (numberOfVotes > 0) {
        	votesView.setText(numberOfVotes + " " + mContext.getString((numberOfVotes == 1) ? R.string.ssc_vote : R.string.ssc_votes));
        }
        
        int addedToTripCount = item.getAddedToTripCount();
        TextView addedToTripView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__AddedToTripCountTextView);
        ImageView addedToTripCountImageView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__AddedToTripCountImageView);
        ViewHelper.setVisibility(addedToTripView, (addedToTripCount > 0));
        ViewHelper.setVisibility(addedToTripCountImageView, (addedToTripCount > 0));
        
        if (addedToTripCount > 0) {
        	addedToTripView.setText(addedToTripCount + " " + mContext.getString((addedToTripCount == 1) ? R.string.ssc_wants_to_go : R.string.ssc_want_to_go));
        }
        
        // configure the arrow pointing right side
        nextIndicatorView.setImageResource(R.drawable.nextactivitylistindicator);

        float distance = LocationManager.calculateDistance(item);

		/*
		 * We just need to consider the cases latitude == 0.0 and longitude ==
		 * 0.0 here. The probability that both of the values belong to any
		 * POI/location is very low and therefore both cases are excluded. The
		 * above condition is true only if the coordinates could not be
		 * calculated by the LocationManager, therefore the TextView is not
		 * needed.
		 */
		double latitudeOfItem = item.getLatitude();
		double longitudeOfItem = item.getLongitude();
		// All three values must be non-zero for the distance text to be set.
		if (latitudeOfItem != 0.0 && longitudeOfItem != 0.0 && distance != 0.0f) {
			lowerRightTextView.setText(ViewHelper.distanceStringRepresentation(distance));
			lowerRightTextView.setVisibility(View.VISIBLE);
		} else {
			// this TextView has no content, therefore no reason to show it
			lowerRightTextView.setVisibility(View.GONE);
		}
		
		// only show the purchase widget if this is not the list of downloaded guides
        if (!mIsDownloadedList) {
        	ViewGroup container = (ViewGroup) viewToSkin.findViewById(R.id.ServerSideChapterContentView__RightCenterContainer);
    		
    		// A recycled row may still hold the widget or upgrade button of another guide.
    		container.removeAllViews();
    		
    		// Preview and free basic guides get the upgrade button; every other purchase state
    		// gets a download status widget.
    		if (GuidePurchaseState.PurchaseState.PREVIEW != item.getPurchaseState() && GuidePurchaseState.PurchaseState.BASIC_FREE != item.getPurchaseState()) {
    			
    			container.setBackgroundDrawable(null);
    			DownloadStatusWidget widget = new DownloadStatusWidget(mContext);
            	widget.setGuide(item);
            	widget.setLayoutParams(container.getLayoutParams());
    			container.addView(widget);
    			
    		} else {

    			container.setBackgroundResource(R.drawable.button_grey_background);
    			inflate(R.layout.guides_list_upgrade_button, container);
    			
    		}
    		
    		// The click listener reads the guide back from the tag to know which row was clicked.
    		container.setOnClickListener(mFragment);
    		container.setClickable(true);
    		container.setTag(item);

    		container.setVisibility(View.VISIBLE);
        }
		
        decorateGuideType(viewToSkin, item);
        
	}

	/**
	 * Type codes passed to DecorationHelper: 0 basic, 1 premium, 2 preview. In the downloaded list
	 * the product type decides; elsewhere the purchase state does.
	 */
	public void decorateGuideType(View viewToSkin, Guide item) {
		int guideType;
		if (mIsDownloadedList) {
			if (item.getProductTypeId() == 1) {
				// it's a premium guide
				guideType = 1;
			} else {
				// it's a basic guide
				guideType = 0;
			}
		} else {
			item.getPurchaseState();
			if (item.getPurchaseState() == GuidePurchaseState.PurchaseState.PREVIEW) {
				// it's a preview
				guideType = 2;
			} else if (item.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE || item.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_PAID) {
				// it's a basic guide
				guideType = 0;
			} else {
				// it's a premium guide
				guideType = 1;
			}
		}
		
		// in case we have a basic or premium guide modify the text
		TextView textOverlay = (TextView) viewToSkin.findViewById(R.id.GuideListItemView__IconView_Overlaytext);
		DecorationHelper.decorateGuideType(textOverlay, guideType);
		
		// in case we have a premium guide show just small star
		ImageView premiumOverlay = (ImageView) viewToSkin.findViewById(R.id.GuideListItemView__IconView_Overlayimage);
		if (guideType == 1) {
			premiumOverlay.setVisibility(View.VISIBLE);
		} else {
			premiumOverlay.setVisibility(View.GONE);
		}
	}
	

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// One type for section headers and one for guide rows.
		return 2;
	}
	
	@Override
	public int getCount() {
		int numberOfGuides = super.getCount();
		
		// An empty list shows no section headers either.
		if (numberOfGuides == 0) {
			return 0;
		} else {
			// add count of section headers
			int viewCount = numberOfGuides + mSectionHeaderIndices.length;
			return viewCount;
		}
	}
	
	/*
	 * it is possible to get the count without the section headers
	 */
	public int getCountWithoutSectionHeaders() {
		return super.getCount();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// section headers must not be enabled
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CommonBaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View viewForLocationListItem = null;
		
		try {
			// Throws for header positions. For example, position 1 maps to item 0 and position 5
			// maps to item 3.
			int itemPosition = getItemPosition(position);
			viewForLocationListItem = getViewForLocationListItem(itemPosition, convertView);
		} catch (SectionHeaderClickedException sce) {
			// Both view builders check the convert view's id and inflate a new one if it belongs
			// to the other type. A header view is never skinned as a guide row, nor the reverse.
			viewForLocationListItem = getViewForSectionHeader(position, convertView, parent);
		}
		
		return viewForLocationListItem;
	}
	
	/**
	 * Checks, which position in the list a guide has.
	 * Whether the position is a section header or not.
	 * In case of a section header a Exception will be thrown.
	 * In case of no section header, the position of the list object will be returned.
	 *
	 * @param position
	 * @return the position in the list of objects
	 * @throws SectionHeaderClickedException
	 */
	public int getItemPosition(int position) throws SectionHeaderClickedException {
		// A position equal to a header index throws. Each header before it shifts the item index
		// down by one.
		int itemPosition = position;
		for (int headerPositionIndex : mSectionHeaderIndices) {
			if (position == headerPositionIndex) {
				throw new SectionHeaderClickedException();
			} else if (position >= headerPositionIndex) {
				itemPosition -= 1;
			}
		}
		return itemPosition;
	}
	
	/**
	 * Inflaters, prepares and (potentially) recycles a view for a section header.
	 * @param position The position of the header view in this adapter.
	 * @param parent ViewGroup The parent ViewGroup.
	 * @param convertView The (recyclable) convert view.
	 * @return The view for the section header.
	 */
	private View getViewForSectionHeader(int position, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getId() != R.id.GuideListSectionHeaderView__Container) {
			convertView = inflate(R.layout.guides_list_header, null);
		}
		
		TextView headerSectionView = (TextView) convertView.findViewById(R.id.GuideListSectionHeaderView__MainText);
		headerSectionView.setVisibility(View.VISIBLE);
		
		// With the nearest guide on top, the upper header labels that single guide. Otherwise it
		// carries the count and is hidden when there is exactly one guide.
		if (position == UPPER_SECTION_HEADER_NEAREST_GUIDE) {
			
			if (showNearestGuideOnTop()) {
				headerSectionView.setText(R.string.guides_list_section_header);
			} else {
				int count = getCountWithoutSectionHeaders();	
				if (count > 0) {
					if (count > 1) {
						headerSectionView.setText(getHeaderText());
					} else {
						headerSectionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (position == BOTTOM_SECTION_HEADER_NEAREST_GUIDE) {
			
			if (showNearestGuideOnTop()) {
				// Counts the guides below the nearest one, which has its own section.
				int count = getCountWithoutSectionHeaders() -1;
				if (count > 0) {
					headerSectionView.setText(getHeaderText());
				}
			} else {
				headerSectionView.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	private String getHeaderText() {
		int count = getCountWithoutSectionHeaders();
		// the nearest guide is shown in its own section
		int displayCount = count;
		if (showNearestGuideOnTop()) {
			displayCount = count - 1;
		}
		
		// Example: 8 guides with the nearest on top gives "7 items". The filtered suffix is added
		// only when an unfiltered count is known (not -1) and differs from the shown count.
		return String.format("%d %s%s", displayCount, (displayCount == 1) ? mContext.getText(R.string.common_item) : mContext.getText(R.string.common_items), ((getUnfilteredCount() != -1) && (getUnfilteredCount() != count)) ? " (" + mContext.getText(R.string.common_filtered) + ")" : "");
	}
	
	private View getViewForLocationListItem(int position, View convertView) {
    	Guide currGuide = (Guide) getItem(position);
    	
		if (convertView == null || convertView.getId() != R.id.GuideListItemView__Container) {
			convertView = inflate(R.layout.guides_list_item, null);
		}
				
		if (currGuide != null) {
			try {
				skinViewForServerSideChapterItem(convertView, currGuide, position);
			} catch (Exception e) {
				Log.e("garsavex", "skinning view failed", e);
			}
		}
    	
    	return convertView;
    }
	
	private boolean showNearestGuideOnTop() {
		// Requires both a last known location and the flag, which filter() switches.
		return DataController.getInstance().getLocationManager().getLastKnownLocation(null) != null && mShowNearestGuide;
	}
	
	/**
	 * sort the nearest guide object to the top of the list, but only in the adapter
	 */
	private List<T> sortNearestGuideToTop(List<? extends T> list) {

		// Taking the first element means a guide is always picked, even if no distance is below
		// Float.MAX_VALUE. On equal distances the earlier guide wins.
		T nearestGuide = null;
		float nearestDistance = Float.MAX_VALUE;
		
		for (T t : list) {
			if (nearestGuide == null) {
				nearestGuide = t;
			}
			float distance = LocationManager.calculateDistance(t);
			if (nearestDistance > distance) {
				nearestDistance = distance;
				nearestGuide = t;
			}
		}
		
		// An empty list yields an empty list, so no null item is added.
		ArrayList<T> newSrc = new ArrayList<T>();
		if (nearestGuide != null) {
			newSrc.add(nearestGuide);
		}

		for (T t : list) {
			// Compares by identity, so every occurrence of the nearest instance is left out of the
			// rest of the list.
			if (t != nearestGuide) {
				newSrc.add(t);
			}
		}

		return newSrc;
	}
	
	/* (non-Javadoc)
	 * @see com.garsavex.image.PhotoManagerUser#setPhotoManager(com.garsavex.image.PhotoManager)
	 */
	@Override
	public void setPhotoManager(PhotoManager photoManager) {
		mPhotoManager = photoManager;
	}
	
	@Override
	public void setDataSource(List<? extends T> src) {
		// The order is decided only when a source is set. A later location change or flag change
		// does not reorder until the next call.
		if (showNearestGuideOnTop()) {
			super.setDataSource(sortNearestGuideToTop(src));
		} else {
			super.setDataSource(src);
		}
	}
	
	@Override
	public void setDisplayedDataSource(List<? extends T> displayedDataSource) {
		super.setDisplayedDataSource(displayedDataSource);
	}
	
	public void setIsDownloadedList(boolean isDownloadedList) {
		mIsDownloadedList = isDownloadedList;
	}
	
	public void setShowNearestGuide(boolean showNearestGuide) {
		mShowNearestGuide = showNearestGuide;
	}
	
	public static class SectionHeaderClickedException extends Exception {
		private static final long serialVersionUID = 6424331113407696178L;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		switch (scrollState)
        {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // Scrolling sets mBusy. The delayed task checks it again, so images are loaded only if
            // the list is still at rest after 200 ms.
            mBusy = false;
            
            // Created on the thread delivering scroll callbacks. The Timer thread posts back
            // through it so the views are touched only on that thread.
            Handler handler = new Handler();
            Timer timer = new Timer();
            
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        	if (!mBusy) {
	                            view.getFirstVisiblePosition();
	                            int count = view.getChildCount();
	                            for (int index = 0; index < count; index++) {
	                                // Section header rows have no icon view and are skipped by the
	                                // null check.
	                                mImageView = (ImageView) view.getChildAt(index).findViewById(R.id.GuideListItemView__IconView);
	                                if (mImageView != null) {

	                                	// Only rows whose image was not set during skinning keep a
	                                	// guide in the tag.
	                                	if (mImageView.getTag() != null) {
		                                	Guide guide = (Guide) mImageView.getTag();
		                                	mPhotoManager.decorateAsync(mContext, mImageView, guide.getLocationId(), GUIDE_LIST_IMAGE_FORMAT);
	                                	}
	                                	
	                                }
	                            }
                            }
                        }
                    });
                }
            };
            
            // delay processing of views in order to only load images, that are reached by the user at all by scrolling
            // doing that prevents a heavy load on the device for loading Drawables into the memory
            timer.schedule(task, 200);
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mBusy = true;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        }
	}
	
	@Override
	public void filter(String filterSequence) {
		// reactivate showing of the nearest guide if nothing is filtered and the list has at least 5 items
		if (StringUtils.isEmptyString(filterSequence) && (!StringUtils.isEmptyString(filterSequence) || getUnfilteredCount() >= 5)) {
			setShowNearestGuide(true);
		// and deactivate it otherwise
		} else {
			setShowNearestGuide(false);
		}
		
		// The filter text is transliterated before matching.
		super.filter(DataController.getInstance().getStringTransliterator(mContext).transliterate(filterSequence));
	}

	@Override
	public boolean isEnabled(int position) {
		for (int index : mSectionHeaderIndices) {
			// the header must not be enabled so that it cannot be clicked on, but only in the list of downloaded guides
	        if ((index == position) && mIsDownloadedList) {
	              return false;
	        }
		}

		return true;
	}
}
