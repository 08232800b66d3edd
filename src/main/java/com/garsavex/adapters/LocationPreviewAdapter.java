/*
 * Binds a preview panel inside a host view to one location at a time. The constructor looks up the
 * panel's child views once and hides the panel. showPreview loads the location from the database
 * and fills in the title, category, distance, votes, a shortened description and, when one is
 * available, an image. hidePreview hides the panel again, and touching a chosen view calls it. The
 * database and photo managers are created on first use and kept in fields, and mShowing records
 * whether the panel was last shown or hidden.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.network.api.ImageFormat;

/**
 * This class is used as View Holder Pattern for the Preview View in POI Activity.
 */
public class LocationPreviewAdapter {

	/**
	 * appended to a description that was shortened
	 */
	public static final String PREVIEW_DESCRIPTION_MORE_INDICATOR = "...";
	/**
	 * the max length of text a poi view can show
	 */
	public static final int PREVIEW_DESCRIPTION_MAXLENGTH = 150;
	
	/**
     * Text size of title. 
     **/
	private static final float TEXT_SIZE_TITLE = 16;
	
	/*
	 * a definition of the point of interest that means no poi, this should be used when no poi is selected yet
	 */
	public static final int NO_PREVIEW_LOCATION_ID = Integer.MIN_VALUE;
	
	// view to show a quick overview of the currently selected location
	private View mPreview = null;
	/**
	 * Child views of mPreview, looked up once in setupPreview so that showPreview does not search
	 * the view tree on every call.
	 */
	private TextView mPreviewTitle = null;
	private TextView mPreviewDesc = null;
	private TextView mPreviewCategory = null;
	private TextView mPreviewDistance = null;
	private TextView mPreviewVotes = null;
	private ImageView mLocationImage = null;
	
    /**
     * Supplies the context, resources and navigation used when the preview is filled or clicked;
     * setActivity can replace it.
     */
    private Activity mActivity = null;
    private ServerSideChapter mParentChapter = null;
    private Guide mGuide = null;
    private DatabaseManager mDatabaseManager = null;
    private PhotoManager mPhotoManager = null;
    
    /**
     * Set to true only when showPreview gets a real location id, and back to false in hidePreview.
     */
    private boolean mShowing = false;
	
	public LocationPreviewAdapter(Activity activity, int previewContainerId, int hideOnTouchView, Guide guide, ServerSideChapter parentChapter, View mainView) {
		mActivity = activity;
		mGuide = guide;
		mParentChapter = parentChapter;
		
		// setupPreview must run here because showPreview and hidePreview use mPreview and the
		// cached views without checking them for null.
		setupPreview(mainView, previewContainerId, hideOnTouchView);
	}
	
	private void setupPreview(View mainView, int previewContainerId, int hideOnTouchView) {
		mPreview = mainView.findViewById(previewContainerId);
		mPreview.setVisibility(View.GONE);
		// A resource id of 0 removes the inner layout's background.
		mPreview.findViewById(R.id.LinearLayout01).setBackgroundResource(0);
		mPreviewTitle = (TextView) mPreview.findViewById(R.id.ServerSideChapterContentView__TitleView);
		// The title size is scaled by the view's horizontal text scale; at a scale of 1.0 it stays
		// 16.
		mPreviewTitle.setTextSize(TEXT_SIZE_TITLE * mPreviewTitle.getTextScaleX());
		mPreviewCategory = (TextView) mPreview.findViewById(R.id.ServerSideChapterContentView__UpperLeftTextView);
		mPreviewDistance = (TextView) mPreview.findViewById(R.id.ServerSideChapterContentView__ChildCountTextView);
		mPreviewVotes = (TextView) mPreview.findViewById(R.id.ServerSideChapterContentView__VotesTextView);
		mPreviewDesc = (TextView) mPreview.findViewById(R.id.LocationPreview__Text);
		mLocationImage = (ImageView) mPreview.findViewById(R.id.LocationPreview__IconView);
		// hides the preview when the given view is touched
		View viewHidePreviewOnClick = mainView.findViewById(hideOnTouchView);
		viewHidePreviewOnClick.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidePreview();
				// Returning false leaves the touch unconsumed, so the touched view still handles
				// it normally after the preview is hidden.
				return false;
			}
		});
	}
	
	public void hidePreview() {
		mShowing = false;
		mPreview.setVisibility(View.GONE);
		mPreview.setClickable(false);
		mPreview.setOnClickListener(null);
	}
	
    public void showPreview(final int locationId, final int index) throws DatabaseManagerException, OrMapperException {
            // NO_PREVIEW_LOCATION_ID does nothing here, so the panel keeps its current content and
            // visibility.
            if (locationId != NO_PREVIEW_LOCATION_ID) {
            	mShowing = true;
            	if (mDatabaseManager == null) {
            		// Connecting here lets a connection failure reach the caller as
            		// DatabaseManagerException, whereas getDatabaseManager would only log it and
            		// return null.
            		mDatabaseManager = DatabaseManager.connectedInstance(mActivity.getApplicationContext(), null);
            	}
            	Location location = getDatabaseManager().findLocation(locationId);

        		float distance = LocationManager.calculateDistance(location);
            	
            	Texts texts = location.getTexts(mGuide.getLanguage());
            	mPreview.setVisibility(View.VISIBLE);
            	mPreviewTitle.setTextColor(mActivity.getResources().getColor(R.color.ForegroundText));
            	mPreviewTitle.setText(texts.getName());
            	mPreviewCategory.setText(texts.getCategorySubName());
            	mPreviewCategory.setTextColor(mActivity.getResources().getColor(R.color.ThirdLevelText));
            	String distanceTxt = ViewHelper.distanceStringRepresentation(distance);
            	mPreviewDistance.setText(distanceTxt);
            	mPreviewDistance.setTextColor(mActivity.getResources().getColor(R.color.ThirdLevelText));
            	// The plural votes string is used for every count, including 1.
            	mPreviewVotes.setText(location.getVotes() + " " + mActivity.getString(R.string.ssc_votes));
            	mPreviewVotes.setTextColor(mActivity.getResources().getColor(R.color.ThirdLevelText));
            	
        		String description = texts.getDescription();
        		// An empty or missing description falls back to the teaser, and a missing teaser
        		// leaves an empty text.
        		if (description == null || description.length() == 0) {
    				description = texts.getTeaser();
    			}
        		if (description != null) {
        			if (description.length() > PREVIEW_DESCRIPTION_MAXLENGTH) {
    					// The cut leaves room for the "..." marker: a 200-character text becomes
    					// its first 147 characters plus "...", which is 150 characters. A text of
    					// exactly 150 characters is kept whole.
    					description = description.substring(0, (PREVIEW_DESCRIPTION_MAXLENGTH - PREVIEW_DESCRIPTION_MORE_INDICATOR.length()));
    					description = description + PREVIEW_DESCRIPTION_MORE_INDICATOR;
    				}
        		} else {
        			description = "";
        		}
            	mPreviewDesc.setText(description);
            	
            	mPreview.setClickable(true);
            	// locationId and index are final so this listener can capture them.
            	mPreview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// A parent chapter without child chapters sends the user back; any
							// other case, including a null parent, opens the detail screen for
							// this location.
							if (mParentChapter != null && mParentChapter.getChildChapters().size() < 1) {
								// go back to the previous screen
								mActivity.onBackPressed();
								
							} else {
								// start the poi detail activity
								ViewHelper.showPoiActivity(mActivity, mGuide, index, mParentChapter, locationId);
							}
							
						} catch (Exception e) {
							Log.e("garsavex", "could call poi detail activity", e);
							// If navigation throws, the preview is hidden instead of staying on
							// screen.
							hidePreview();
						}
					}
				});

            	// The image is hidden first so that an image from a previously shown location does
            	// not stay visible.
            	mLocationImage.setVisibility(View.GONE);
            	// only locations with an id below this value get an image
            	if (locationId < ServerSideChapter.SSC_LOCATION_OFFSET && location.getHasImage()) {
            		mLocationImage.setVisibility(View.VISIBLE);
            		final ImageFormat imageFormat = ImageFormat.getDefaultImagePreviewFormat(mActivity.getApplicationContext());

            		// decorate returns true when it could set the image right away; otherwise the
            		// image is loaded in the background.
            		if (!getPhotoManager().decorate(mActivity.getApplicationContext(), mLocationImage, locationId, imageFormat)) {
            			// mPhotoManager is non-null here because getPhotoManager on the line above
            			// has just set it.
            			mPhotoManager.decorateAsync(mActivity.getApplicationContext(), mLocationImage, locationId, imageFormat);
            		}
            	}
            }
    }
	
	private PhotoManager getPhotoManager() {
		if (mPhotoManager == null) {
			// The shared PhotoManager instance is fetched on first use and kept.
			mPhotoManager = PhotoManager.getInstance();
		}
		return mPhotoManager;
	}
	
	/**
	 * get the database manager
	 */
	private DatabaseManager getDatabaseManager() {
		// If connecting fails, the error is logged and null is returned, so callers must be ready
		// for null.
		if (mDatabaseManager == null) {
			try {
				mDatabaseManager = DatabaseManager.connectedInstance(mActivity.getApplicationContext(), null);
			} catch (DatabaseManagerException e) {
				Log.e("garsavex", "could not connect to datastore", e);
			}
		}
		return mDatabaseManager;
	}
	
	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public boolean isShowing() {
		return mShowing;
	}

}
