/*
 * Shows a location's media as one zoomable main image plus a strip of thumbnails in a sliding
 * drawer. onCreateView reads the location from the arguments and loads its grouped media list; the
 * first item becomes current if none is set yet. onStart registers for network status and, when
 * online, starts a background fetcher thread. That thread downloads each media file and posts each
 * result to the UI thread through onImageReady, which adds a downsampled thumbnail and, for the
 * current item, decodes the full image. Tapping a thumbnail makes it current and reloads the
 * image, while onStop halts the fetcher and unregisters.
 */
package com.garsavex.activities.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.view.TouchZoomImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class LocationMediaGalleryFragment extends AbstractFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, NetworkStatusListener {
	
	public static final String INTENT_KEY_LOCATION = "LocationMediaGallery__Location";
	public static final String INTENT_KEY_PARENT_CHAPTER = "LocationMediaGallery__ParentChapter";
	
	public static final String BTN_PICTURE_INFO = "LocationMediaGallery__PictureInfo";
	
	/**
	 * Pixel budget (width times height) for the full image; anything larger is subsampled down to
	 * roughly 2,000,000 pixels.
	 */
	private static final int BITMAP_MAXIMUM_SIZE = 2*1000*1000;
	/**
	 * Thumbnails are decoded at a quarter of the width and height, so one sixteenth of the pixels.
	 */
	private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 4;
	
	// gallery must not be static w/ respect to the thread using it!
	private List<? extends LocationMedia> mLocationMedia = null;
	private ServerSideChapter mLocation = null;
	private LocationMedia mCurrentLocationMedia = null;
	private ViewGroup mThumbsContainer = null;
	private TouchZoomImageView mImageView = null;
	private ProgressBar mProgressIndicator;
	private TextView mHandleText = null;
	private Button mInfoButton;
	/**
	 * Frame colors for the selected thumbnail and the other thumbnails; onCreate assigns them,
	 * swapped when poi_gallery_change_colors is set.
	 */
	private int mSelectedThumb = 0;
	private int mRegularThumb = 0;
	/**
	 * Position of the current item among the thumbnail views, set only by updateSelectedThumb; it
	 * follows the order in which thumbnails were added, not the media list order.
	 */
	private int mCurrentMediaIndex = 0;
	private SlidingDrawer mDrawer;
	private TextView mOfflineText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( getResources().getBoolean(R.bool.poi_gallery_change_colors)) {
			mSelectedThumb = getResources().getColor(R.color.BackgroundDark);
			mRegularThumb = getResources().getColor(R.color.BackgroundButtonStart);
		} else {
			mSelectedThumb = getResources().getColor(R.color.BackgroundButtonStart);
			mRegularThumb = getResources().getColor(R.color.BackgroundDark);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setMainContentView(R.layout.ssc_gallery_layout);
		
		hideDayPlannerButton(true);
		
		// The arguments must contain the location; there is no null check before it is
		// dereferenced.
		mLocation = (ServerSideChapter) getArguments().getSerializable(INTENT_KEY_LOCATION);
		
		mImageView = (TouchZoomImageView) findViewById(R.id.scc_gallery__content);
		mProgressIndicator = (ProgressBar) findViewById(R.id.ssc_gallery_progress_indicator);
		mOfflineText = (TextView) findViewById(R.id.scc_gallery__offline);
		
		if ( getResources().getBoolean(R.bool.use_plain_navigation_bar_for_chapters)) {
			decoratePlainChapterNavbar(mLocation.getParentChapter().getIntroductionChapter());
		}
		
		// If the media list cannot be read, no view is returned; retrieveLocationMedia has already
		// shown the error.
		if ( !retrieveLocationMedia() ) {
			return null;
		}
		
		// Must run after retrieveLocationMedia, because the title shows the media count.
		updateTitleBar();
		
		setupDrawer();
		
		// Depends on setupDrawer having assigned mDrawer.
		mHandleText = (TextView) mDrawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
		
		return mContentView;
	}

	private void updateTitleBar() {
		
		LinearLayout titleBarContainer = (LinearLayout) findViewById(R.id.ssc_gallery_title_bar_container);
		titleBarContainer.setVisibility(View.VISIBLE);
		
		ViewGroup titleBar = null;
		
		if ( getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
			titleBar = getTitleBar();
		} else {
			titleBar = (ViewGroup) findViewById(R.id.ssc_gallery_title_bar);
		}
		
		TextView nameView = (TextView) titleBar.findViewById(R.id.AbstractActivity__TitleBar_LowerTextView);
		nameView.setVisibility(View.VISIBLE);
		// For example, the third of five items shows as "Title 3/5".
		nameView.setText(String.format("%s %d/%d", mLocation.getTitle(), mCurrentMediaIndex+1, mLocationMedia.size()));
		TextView catView = (TextView) titleBar.findViewById(R.id.AbstractActivity__TitleBar_UpperTextView);
		catView.setText(mLocation.getCategorySubName());
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With mImageView cleared, onImageReady returns early for fetch results that arrive after
		// the view is gone.
		mThumbsContainer = null;
		mImageView = null;
		mHandleText = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getNetworkManager().addStatusListener(this);
		// onStatusChanged only forwards ONLINE, so this call is the only place the offline layout
		// gets applied.
		handleNetworkStatus(getNetworkManager().getStatus(getActivity()));
		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}
	
	@Override
	public void onStop() {
		// isAlive is false both for a thread never started and for one that has finished.
		if ( mImageFetcherThread.isAlive() ) {
			mImageFetcherThread.halt();
		}
		getNetworkManager().removeStatusListener(this);
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Thumbnail containers carry their LocationMedia as the tag, while the info button carries
		// the BTN_PICTURE_INFO string.
		if ( tag != null && tag instanceof LocationMedia ) {
			mCurrentLocationMedia = (LocationMedia) tag;
			loadCurrentImage(null);
			updateSelectedThumb();
			updateTitleBar();
		} else if ( tag instanceof String ) {
			if ( ((String)tag).equals(BTN_PICTURE_INFO) ) {
				ViewHelper.showMediaInfo(getActivity(), mCurrentLocationMedia.getMediaSource(), mCurrentLocationMedia.getMediaAuthor());
			}
		} else {
			super.onClick(v);
		}
	}
	
	private void loadCurrentImage( File path ) {
		
		// A null path means the file location is derived from the current item's URL in F600
		// format.
		if ( path == null ) {
			String mediaUrl = mCurrentLocationMedia.getMediaUrl();
			try {
				path = StorageHelper.preparePhotoPath(getApplicationContext(), mediaUrl, ImageFormat.F600);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Drops the previous bitmap before the next one is decoded.
		mImageView.setImageBitmap(null);
		
		Bitmap ret = null;
		
		// decode dimensions of bitmap if possible
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The first pass reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		
		// calculate maximum size and adjust scale
		long size = (long) options.outHeight*options.outWidth;
		if ( size > BITMAP_MAXIMUM_SIZE ) {
			// Example: 4000x3000 gives 12,000,000 pixels, so factor = sqrt(6) ≈ 2.45, which is
			// rounded up to a sample size of 3, i.e. 1333x1000.
			double factor = Math.sqrt((double) size/BITMAP_MAXIMUM_SIZE);
			options.inSampleSize = Math.max( 2, (int) Math.ceil(factor));
		} else {
			options.inSampleSize = 1;
		}
		
		Log.d("garsavex", "Bitmap size is " + size + " using sample size " + options.inSampleSize);
		
		// and now actually load the image
		options.inJustDecodeBounds = false;
		try {
			ret = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		} catch ( OutOfMemoryError e ) {
			System.gc();
			// double the sample size and try once more
			options.inSampleSize *= 2;
			ret = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		}
		
		mImageView.setImageBitmap(ret);
		mImageView.init();
		mImageView.centerZoomOut();
		mImageView.invalidate();
		
		mImageView.setVisibility(View.VISIBLE);
		// The spinner shown by handleNetworkStatus is hidden once a full image is on screen.
		mProgressIndicator.setVisibility(View.GONE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-initialises the zoom view after rotation or another configuration change.
		mImageView.init();
		
	}
	
	/**
	 * Runs on the UI thread for each fetched file. Only the main fetcher passes fetchAgainOnError
	 * as true, and the retry passes false, so an unreadable file is fetched again at most once.
	 */
	private void onImageReady(LocationMedia child, File path, boolean fetchAgainOnError) {
		if ( mImageView == null ) return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
		
		Bitmap b = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		
		// A null bitmap or one with zero height is treated as an unreadable file.
		if ( b == null || b.getHeight() <= 0 ) {
			if ( fetchAgainOnError ) {
				
				path.delete();
				
				// A one-item fetcher that runs separately from mImageFetcherThread.
				new ImageFetcherThread<LocationMedia>() {

					@Override
					protected Iterable<? extends LocationMedia> getIterable() {
						List<LocationMedia> ret = new ArrayList<LocationMedia>(1);
						ret.add(child);
						return ret;
					}

					@Override
					protected String getMediaUrl(LocationMedia mediaObject) {
						return mediaObject.getMediaUrl();
					}

					@Override
					protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
						onImageReady(mediaObject, path, false);
					}

				}.start();
				
			}
			return;
		}
		
		boolean isCurrent = false;
		// The current item is matched by media URL, not by object identity.
		if ( child.getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl()) ) {
			loadCurrentImage(path);
			isCurrent = true;
		}
		
		// mThumbsContainer stays null when there is only one media item, because the drawer is
		// hidden, and after onDestroyView; then only the main image is loaded.
		if ( mThumbsContainer != null ) {
			ViewGroup thumbContainer = (ViewGroup) inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
			ImageView thumb = (ImageView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);
			thumb.setImageBitmap(b);
			mThumbsContainer.addView(thumbContainer);
			thumbContainer.setClickable(true);
			thumbContainer.setOnClickListener(this);
			thumbContainer.setTag(child);
			TextView tagView = (TextView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag);
			tagView.setText("");
			if ( isCurrent ) {
				thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame).setBackgroundColor(mSelectedThumb);
			}
			mThumbsContainer.invalidate();
		}
	}
	
	/**
	 * Walks the thumbnail views and colors the one whose URL matches the current item as selected
	 * and the rest as regular, recording the matching position in mCurrentMediaIndex.
	 */
	private void updateSelectedThumb() {

		int count = mThumbsContainer.getChildCount();
		
		for ( int index = 0; index < count; index++ ) {
			View child = mThumbsContainer.getChildAt(index);
			if ( child != null ) {
				Object tag = child.getTag();
				if ( tag != null && tag instanceof LocationMedia ) {
					View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
					if ( ((LocationMedia)tag).getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl()) ) {
						mCurrentMediaIndex = index;
						frame.setBackgroundColor(mSelectedThumb);
					} else {
						frame.setBackgroundColor(mRegularThumb);
					}
				}
			}
		}
		
	}
	
	@Override
	public boolean onBackPressed() {
		finish();
		return true;
	}
	
	@Override
	public void onDrawerClosed() {
		mHandleText.setText(getString(R.string.common_drawer_open));
	}
	
	@Override
	public void onDrawerOpened() {
		mHandleText.setText(getString(R.string.common_drawer_close));
	}

	@Override
	public void onStatusChanged(NetworkManagerInterface.Status newStatus) {
		// Offline notifications are ignored, so losing the connection mid-session leaves the
		// current layout in place.
		if ( newStatus == NetworkManagerInterface.Status.ONLINE ) {
			handleNetworkStatus(newStatus);
		}
	}
	
	private void handleNetworkStatus(NetworkManagerInterface.Status status) {
		if ( status == NetworkManagerInterface.Status.ONLINE ) {
			// The media list may still be unread if onCreateView failed earlier, so reading it is
			// retried here.
			if ( mLocationMedia == null && !retrieveLocationMedia() ) return;
			if ( mDrawer == null ) setupDrawer();
			if ( mHandleText == null ) mHandleText = (TextView) mDrawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
			if ( mThumbsContainer != null ) mThumbsContainer.setVisibility(View.VISIBLE);
			mHandleText.setVisibility(View.VISIBLE);
			mProgressIndicator.setVisibility(View.VISIBLE);
			mInfoButton.setVisibility(View.VISIBLE);
			mOfflineText.setVisibility(View.GONE);
			// a thread can only be started once, so a used one is replaced and the thumbnails rebuilt
			if ( mImageFetcherThread.getState() != Thread.State.NEW ) {
				mImageFetcherThread.halt();
				// Clearing the strip prevents duplicate thumbnails when the new thread fetches
				// every item again.
				if ( mThumbsContainer != null ) mThumbsContainer.removeAllViews();
				mImageFetcherThread = createImageFetcherThread();
			}
			mImageFetcherThread.start();
			mContentView.invalidate();
		} else {
			mImageView.setVisibility(View.GONE);
			if ( mThumbsContainer != null ) mThumbsContainer.setVisibility(View.GONE);
			mHandleText.setVisibility(View.GONE);
			mProgressIndicator.setVisibility(View.GONE);
			mInfoButton.setVisibility(View.GONE);
			mOfflineText.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean retrieveLocationMedia() {
		try {
			mLocationMedia = mLocation.getLocationImagesGrouped();
			// Any current item already set is kept across re-reads.
			if ( mCurrentLocationMedia == null ) mCurrentLocationMedia = mLocationMedia.get(0);
		} catch (OrMapperException e) {
			Log.e("garsavex", "cannot get location media", e);
			
			// The error dialog is posted through runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showError(getString(R.string.common_error));
				}
				
			});
			
			return false;
		}
		return true;
	}
	
	private void setupDrawer() {
		mInfoButton = (Button) findViewById(R.id.ssc_gallery_picture_info_button);
		mInfoButton.setVisibility(View.VISIBLE);
		mInfoButton.setTag(BTN_PICTURE_INFO);
		mInfoButton.setOnClickListener(this);
		
		mDrawer = (SlidingDrawer) findViewById(R.id.ssc_gallery_drawer);
		
		// The drawer and its listeners are only set up when there is more than one item to choose
		// from.
		if ( mLocationMedia.size() > 1 ) {
			mDrawer.setVisibility(View.VISIBLE);
			mThumbsContainer = (ViewGroup) mDrawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
			mDrawer.setOnDrawerOpenListener(this);
			mDrawer.setOnDrawerCloseListener(this);
		} else {
			mDrawer.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Created with the fragment and replaced in handleNetworkStatus once it has been started.
	 */
	private ImageFetcherThread<LocationMedia> mImageFetcherThread = createImageFetcherThread();
	
	private ImageFetcherThread<LocationMedia> createImageFetcherThread() {
		return new ImageFetcherThread<LocationMedia>() {

			@Override
			protected Iterable<? extends LocationMedia> getIterable() {
				return mLocationMedia;
			}

			@Override
			protected String getMediaUrl(LocationMedia mediaObject) {
				return mediaObject.getMediaUrl();
			}

			@Override
			protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
				onImageReady(mediaObject, path, true);
			}
			
		};
	}
	
	/**
	 * Fetches each item of getIterable in order on a background thread and posts each file that
	 * arrives to onImageFetched on the UI thread. halt clears the flag, so the loop ends after the
	 * fetch in progress.
	 */
	private abstract class ImageFetcherThread<T> extends Thread {

		private volatile boolean running = false;
		
		public void halt() {
			running = false;
		}
		
		@Override
		public void run() {
			running = true;
			for ( T item : getIterable() ) {
				final String mediaUrl = getMediaUrl(item);
				try {
					final File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaUrl, ImageFormat.F600);
					// The flag is checked both before posting and inside the posted runnable, so
					// results already queued when halt is called are dropped.
					if ( running && path != null ) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if ( running ) onImageFetched(item, mediaUrl, path);
							}
						});
					}
					if ( !running ) return;
				} catch (Exception e) {
					Log.e("garsavex", "cannot fetch images", e);
				}
			}
		}
		
		protected abstract Iterable<? extends T> getIterable();
		protected abstract String getMediaUrl(T mediaObject);
		protected abstract void onImageFetched(T mediaObject, String mediaUrl, File path);
		
	}
	
}
