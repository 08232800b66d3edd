package com.garsavex.activities.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.TouchZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the image of one child chapter of a parent chapter full screen. When there is more than
 * one child, a sliding drawer lists thumbnails of all children to switch between them.
 */
public class ServerSideChapterGalleryFragment extends AbstractFragment implements
		SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener
{
	/**
	 * Intent key for the parent server side chapter
	 */
	public static final String INTENT_KEY_PARENTCHAPTER = "SSC_Gallery__ParentChapter";

	/**
	 * Intent key for the selected server side chapter
	 */
	public static final String INTENT_KEY_SELECTEDCHAPTER = "SSC_Gallery__SelectedChapter";

	/**
	 * Sample size used to decode the thumbnail previews
	 */
	private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 8;

	/**
	 * Bitmaps bigger than this number of pixels
	 * will be sampled down
	 */
	private static final int BITMAP_MAXIMUM_SIZE = 2000 * 1000;

	/**
	 * Child chapters of {@link #mParentChapter}
	 */
	private List<? extends ServerSideChapter> mChildChapters = null;

	/**
	 * Chapter to display
	 */
	private ServerSideChapter mCurrentChapter = null;

	/**
	 * The root of the tree of {@link #mChildChapters}
	 */
	private ServerSideChapter mParentChapter = null;

	/**
	 * The drawer container thumbnails will be put into
	 */
	private ViewGroup mThumbsContainer = null;

	/**
	 * The image view containing the detailed display
	 */
	private TouchZoomImageView mImageView = null;

	/**
	 * The TextView displaying the drawer handle label
	 */
	private TextView mHandleText = null;

	/**
	 * Color used to frame the currently selected thumbnail
	 */
	private int mSelectedThumb = 0;

	/**
	 * Color used to frame the regular thumbnails
	 */
	private int mRegularThumb = 0;

	/**
	 * Resolve the colors used to frame the thumbnails
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSelectedThumb = getResources().getColor(R.color.BackgroundButtonStart);
		mRegularThumb = getResources().getColor(R.color.BackgroundDark);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// setup layout
		setMainContentView(R.layout.ssc_gallery_layout);
		hideDayPlannerButton(true);

		// retrieve the chapter
		final Bundle extras = getArguments();
		// The parent chapter argument is required. Every later step reads its child list.
		mParentChapter = (ServerSideChapter) extras.getSerializable(INTENT_KEY_PARENTCHAPTER);
		try
		{
			mChildChapters = mParentChapter.getChildChapters();

			// The chapter to show is chosen in this order: the one already kept in this instance,
			// then the argument, then the first child.
			if (mCurrentChapter == null)
			{
				mCurrentChapter = (ServerSideChapter) extras.getSerializable(INTENT_KEY_SELECTEDCHAPTER);
			}
			if (mCurrentChapter == null)
			{
				mCurrentChapter = mChildChapters.get(0);
			}

			// The choice is written back to the activity intent and to the arguments. A fragment
			// built again from the same arguments then opens on the same chapter.
			final Intent i = getActivity().getIntent();
			i.putExtra(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
			extras.putSerializable(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
		}
		catch (final OrMapperException e)
		{
			Log.e("garsavex", "cannot get child chapters", e);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showError(getString(R.string.common_error));
				}
			});
			// No content view is returned on failure. The error is posted to the UI thread
			// instead.
			return null;
		}

		// init views
		mImageView = (TouchZoomImageView) findViewById(R.id.scc_gallery__content);
		final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.ssc_gallery_drawer);
		// The thumbnail container is only set when there are several children. Otherwise it stays
		// null, so onImageReady skips thumbnails and no thumbnail can be clicked to reach
		// updateSelectedThumb.
		if (mChildChapters.size() > 1)
		{
			// show drawer
			drawer.setVisibility(View.VISIBLE);
			mThumbsContainer = (ViewGroup) drawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);

			// setup drawer event handling
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
		}
		else if (mChildChapters.size() == 1)
		{
			drawer.setVisibility(View.INVISIBLE);
		}
		else
		{
			drawer.setVisibility(View.INVISIBLE);
		}

		// standard handle label
		mHandleText = (TextView) drawer.findViewById(R.id.ssc_gallery__drawer_handle_label);

		return mContentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		mThumbsContainer = null;
		mImageView = null;
		mHandleText = null;
	}

	/**
	 * On start it's time to start the media fetching thread
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// begin fetching images
		if (mImageFetcherThread.isAlive() == false)
		{
			// a thread can only run once, so fetch again with a new one
			if (mImageFetcherThread.getState() == Thread.State.TERMINATED)
			{
				if (mThumbsContainer != null)
				{
					mThumbsContainer.removeAllViews();
				}
				mImageFetcherThread = createImageFetcherThread();
			}
			mImageFetcherThread.start();
		}

		// track screen views
		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	@Override
	public void onStop()
	{
		// halt the image fetcher thread if it's still running
		if (mImageFetcherThread.isAlive())
		{
			mImageFetcherThread.halt();
		}

		// callback
		super.onStop();
	}

	@Override
	public void onClick(final View v)
	{
		// was the click from a thumb?
		final Object tag = v.getTag();
		// Thumbnails carry their chapter as the view tag, set in onImageReady.
		if (tag != null && tag instanceof ServerSideChapter)
		{
			// set the chapter and reload the image
			mCurrentChapter = (ServerSideChapter) tag;

			// retrieve the new one
			loadCurrentImage(null);
			updateSelectedThumb();
		}
		else
		{
			super.onClick(v);
		}
	}

	/**
	 * Set the {@link #mImageView} to {@link #mCurrentChapter}
	 *
	 * @param image
	 *            using a null here will look up the stored media path of the current chapter.
	 */
	private void loadCurrentImage(final File image)
	{
		File img = image;

		if (image == null)
		{
			// The media id is the location id minus a fixed offset, e.g. 1600000042 gives 42. The
			// same offset is used in both fetchers and must stay equal.
			final int mediaId = mCurrentChapter.getLocationId() - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN;
			img = StorageHelper.getMediaPath(getApplicationContext(), mediaId, null);
		}

		mImageView.setImageBitmap(null);

		// setup a drawable
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// This first pass reads only the dimensions into outWidth and outHeight; no pixels are
		// allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.getAbsolutePath(), options);

		// sample down images
		final long size = options.outHeight * options.outWidth;
		if (size > BITMAP_MAXIMUM_SIZE)
		{
			// scale the side lengths by the square root of the pixel ratio
			options.inSampleSize = Math.max(2, (int) Math.ceil(Math.sqrt((double) size / BITMAP_MAXIMUM_SIZE)));
		}
		else
		{
			options.inSampleSize = 1;
		}
		Log.d("garsavex", "Bitmap size is " + size + " using sample size " + options.inSampleSize);

		// this time we actually do it
		options.inJustDecodeBounds = false;
		Bitmap bitmap;
		try
		{
			bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);
		}
		catch (final OutOfMemoryError e)
		{
			// Only one retry is made, at double the sample size. A second OutOfMemoryError
			// propagates.
			System.gc();
			options.inSampleSize *= 2;

			// retry with a bigger sample size
			bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);
		}

		mImageView.setImageBitmap(bitmap);
		mImageView.init();
		mImageView.centerZoomOut();

		mImageView.invalidate();

		// The progress indicator is hidden once a main image has been set.
		findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
	}

	/**
	 * Re-initialize the image view for the new configuration
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		mImageView.init();
	}

	/**
	 * Fetches the images of all child chapters
	 */
	private ImageFetcherThread<ServerSideChapter> mImageFetcherThread = createImageFetcherThread();

	/**
	 * Create a new thread fetching the images of all child chapters
	 */
	private ImageFetcherThread<ServerSideChapter> createImageFetcherThread()
	{
		return new ImageFetcherThread<ServerSideChapter>()
		{
			@Override
			protected Iterable<? extends ServerSideChapter> getIterable()
			{
				return mChildChapters;
			}

			@Override
			protected int getMediaId(final ServerSideChapter mediaObject)
			{
				return mediaObject.getLocationId() - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN;
			}

			@Override
			protected void onImageFetched(final ServerSideChapter child, final int mediaId, final File path)
			{
				// The first decode failure for a downloaded file may trigger one new download.
				onImageReady(child, path, true);
			}
		};
	}

	/**
	 * Handle a ready image, i.e. insert a new thumb
	 * if needed or load the main image if the child
	 * chapter represents the currently viewed POI
	 *
	 * @param child
	 * @param path
	 * @param fetchAgainOnError
	 */
	private void onImageReady(final ServerSideChapter child, final File path, final boolean fetchAgainOnError)
	{
		if (mImageView == null)
		{
			return;
		}
		// setup a drawable
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;

		// add the larger one, if it was the current one
		final Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		if (bitmap == null || bitmap.getHeight() <= 0)
		{
			// invalid files on SD card are possible here and we cannot
			// send a message to re-fetch this image so we do this here
			if (fetchAgainOnError)
			{
				// fetch the image again
				path.delete();
				new ImageFetcherThread<ServerSideChapter>()
				{
					@Override
					protected Iterable<? extends ServerSideChapter> getIterable()
					{
						final List<ServerSideChapter> ret = new ArrayList<ServerSideChapter>(1);
						ret.add(child);
						return ret;
					}

					@Override
					protected int getMediaId(final ServerSideChapter mediaObject)
					{
						return mediaObject.getLocationId() - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN;
					}

					@Override
					protected void onImageFetched(final ServerSideChapter child, final int mediaId, final File path)
					{
						onImageReady(child, path, false);
					}
				}.start();
			}
		}
		else
		{
			// the bitmap is valid
			boolean onDisplay = false;
			// Compares location ids rather than references. The current chapter may come from the
			// arguments instead of from mChildChapters.
			if (child.getLocationId() == mCurrentChapter.getLocationId())
			{
				onDisplay = true;
				loadCurrentImage(path);
			}

			// add the thumbnails to the list
			if (mThumbsContainer != null)
			{
				final ViewGroup thumbContainer = (ViewGroup) inflate(getLayoutInflater(),
						R.layout.ssc_gallery_thumbnail, null);
				final ImageView thumb = (ImageView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);
				thumb.setImageBitmap(bitmap);

				// Thumbnails are appended as their images arrive, so a downloaded-again image ends
				// up after the others.
				mThumbsContainer.addView(thumbContainer);
				thumbContainer.setClickable(true);
				thumbContainer.setOnClickListener(this);
				thumbContainer.setTag(child);

				// add a label
				final TextView tag = (TextView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag);
				tag.setText(child.getTitle());

				/**
				 * if the chapter is being displayed mark it by framing the
				 * thumbnail
				 */
				if (onDisplay)
				{
					final View frame = thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame);
					frame.setBackgroundColor(mSelectedThumb);
				}

				/**
				 * invalidate the thumb container so the GUI will properly lay out
				 * the views
				 */
				mThumbsContainer.invalidate();
			}
		}
	}

	/**
	 * Find the selected thumb in {@link #mThumbsContainer} and remove
	 * it's background color, add the color to a new one
	 */
	private void updateSelectedThumb()
	{
		// for each thumb in the gallery
		final int count = mThumbsContainer.getChildCount();
		for (int index = 0; index < count; ++index)
		{
			// get the thumb and check the chapter
			final View child = mThumbsContainer.getChildAt(index);
			if (child != null)
			{
				final Object tag = child.getTag();
				if (tag != null && tag instanceof ServerSideChapter)
				{
					final View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
					if (((ServerSideChapter) tag).getLocation() == mCurrentChapter.getLocation())
					{
						frame.setBackgroundColor(mSelectedThumb);
					}
					else
					{
						frame.setBackgroundColor(mRegularThumb);
					}
				}
			}
		}
	}

	@Override
	public boolean onBackPressed()
	{
		finish();
		return true;
	}

	@Override
	public void onDrawerClosed()
	{
		mHandleText.setText(getString(R.string.common_drawer_open));
	}

	@Override
	public void onDrawerOpened()
	{
		mHandleText.setText(getString(R.string.common_drawer_close));
	}

	/**
	 * Worker thread that fetches images from the server
	 * and hands them to the fragment on the UI thread
	 */
	private abstract class ImageFetcherThread<T> extends Thread
	{
		private volatile boolean running = false;

		/**
		 * The flag is checked after each download in run().
		 */
		public void halt()
		{
			running = false;

		}

		@Override
		public void run()
		{
			running = true;

			// ask each object for it's ID
			for (final T item : getIterable())
			{
				final int mediaId = getMediaId(item);

				try
				{
					// A blocking download on this worker thread. A null path is skipped. An
					// exception is logged and the loop goes on with the next item.
					final File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaId, null);

					// notify the gui about a new thumb
					if (running && path != null)
					{
						// Results go to the UI thread because the callbacks touch views.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onImageFetched(item, mediaId, path);
							};
						});
					}

					// bail out if this thread has been halted
					if (running == false)
					{
						return;
					}

				}
				catch (final Exception e)
				{
					Log.e("garsavex", "cannot fetch images", e);
				}
			}
		}

		/**
		 * Delegate the acquisition of this collection
		 * to the sub classes
		 *
		 * @return
		 */
		protected abstract Iterable<? extends T> getIterable();

		/**
		 * Delegate the retrieval of the media id
		 * to the sub classes
		 *
		 * @param mediaObject
		 * @return
		 */
		protected abstract int getMediaId(T mediaObject);

		/**
		 * Fired for each object as soon the path of an
		 * image is received
		 *
		 * @param mediaObject
		 * @param mediaId
		 * @param path
		 */
		protected abstract void onImageFetched(T mediaObject, int mediaId, File path);
	}
}
