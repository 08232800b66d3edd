/*
 * Shows cached photos for locations, chapters, media ids and urls in ImageViews, downloading each
 * into a per-format cache file when it is missing or empty. The async methods put the file's
 * absolute path into a shared set of running requests so one file has one download at a time. A
 * listener writes the body, frees the path and redraws the view on its handler's thread. The fetch
 * methods download without a view, blocking or with a callback, optionally as conditional
 * requests. Decoded drawables sit in a small weakly held cache; splash screens, resizing and
 * background list downloads are handled here too.
 */
package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsavex.DataController;
import com.garsavex.activities.IActivity;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.ExtImageRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.ImageResponse;
import com.garsavex.network.api.LocationImageRequest;
import com.garsavex.network.api.SplashScreenRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Reached through getInstance. The cache, splash table and running-request set are static, while
 * the network manager and cover-flow format are cached per instance.
 */
public class PhotoManager implements PhotoManagerInterface {

	/**
	 * Size limit of the drawable cache. Once the map holds more than this many entries, the next
	 * decorate call clears all of it rather than evicting single entries.
	 */
	private static final int MAX_CACHE_ENTRIES = 20;
	/**
	 * Both the map and its values are weakly held, so the collector can drop single drawables or
	 * the whole map; decorate makes a new map when the outer reference has been cleared.
	 */
	private static WeakReference<Map<String,WeakReference<Drawable>>>mPhotoCache;
	private static String SPLASH_FILENAME_PREFIX = "splashscreen_";
	private static String SPLASH_FILENAME_POSTFIX = ".png";
	/**
	 * Maps the start of an operator id to the country code of a bundled splash asset. These pairs
	 * are tried in order before the device's ISO country is used.
	 */
	private static final String[][] SPLASHMAP = { {"232", "at"}, {"262", "de"}};
	/**
	 * Absolute paths of cache files with a download in flight. Guarded by locking the set itself;
	 * the async methods fill it and the listeners' finish, cancel and error callbacks empty it.
	 */
	private static Set<String> mRunningRequests = new HashSet<String>();
	private static PhotoManager instance = null;
	private NetworkManager mNetworkManager = null;


	/**
	 * Computed on first use from the display width and then kept for the life of the instance.
	 */
	private ImageFormat mCoverFlowFormat = null; 

	/**
	 * Creates the instance on the first call. decorate locks on this instance, so callers reach it
	 * through here.
	 */
	public static PhotoManager getInstance() {
		if (instance == null) {
			instance = new PhotoManager();
		}
		return instance;
	}

	@Override
	public boolean decorate(Context context, ImageView view, int locationId, ImageFormat format) {
		// Synchronous and never downloads. It sets the drawable and returns true only when this
		// location's file for the format exists and is non-empty; otherwise the view is untouched.
		File path = StorageHelper.preparePhotoPath(context.getApplicationContext(), locationId, format);
		return decorateImageView(view, path);
	}

	@Override
	public boolean decorate(Context context, ImageView view, String url, ImageFormat format) {
		Context appContext = context.getApplicationContext();
		try {
			File path = StorageHelper.preparePhotoPath(appContext, url, format);
			return decorateImageView(view, path);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean decorateChapter(Context context, ImageView view, Language language, int guideId, int chapterId, ImageFormat format) {
		File path = StorageHelper.prepareChapterMediaPath(context.getApplicationContext(), language, guideId, chapterId, format);
		return decorateImageView(view, path);
	}

	private boolean decorateImageView(ImageView view, File path) {
		boolean decorated = false;

		// An empty file counts as absent, so a zero-length leftover is never decoded here.
		if ( path.exists() && path.length() > 0) {
			decorate(view, path);
			decorated = true;
		}

		return decorated;
	}

	@Override
	public void decorateAsync(Context context, ImageView view, int locationId, ImageFormat format) {
		Context appContext = context.getApplicationContext();

		File path = StorageHelper.preparePhotoPath(appContext, locationId, format);
		if ( path.exists() && path.length() > 0) {
			decorate(view, path);
		} 
		else {
			// Check and add run under one lock, so two threads asking for the same file start only
			// one request. A second caller's view is not attached to that request and gets no
			// update from it.
			synchronized (mRunningRequests) {
				if ( !mRunningRequests.contains(path.getAbsolutePath()) ) {
					mRunningRequests.add(path.getAbsolutePath());

					LocationImageRequest request = new LocationImageRequest(appContext, locationId, format);
					DecorationListener listener = null;
					if ( view != null ) {
						listener = new DecorationListener(view, path);
					}
					getNetworkManager(appContext).executeAsync(request, listener);
				}
			}
		}
	}

	/**
	 * Same as the variant without a list view. The only difference is that after the image is
	 * written and shown, the list's views are invalidated so its rows redraw.
	 */
	public void decorateAsync(Context context, ImageView view, int locationId, ImageFormat format, AbsListView listView) {
		Context appContext = context.getApplicationContext();

		File path = StorageHelper.preparePhotoPath(appContext, locationId, format);
		if ( path.exists() && path.length() > 0) {
			decorate(view, path);
		} 
		else {
			synchronized (mRunningRequests) {
				if ( !mRunningRequests.contains(path.getAbsolutePath()) ) {
					mRunningRequests.add(path.getAbsolutePath());

					LocationImageRequest request = new LocationImageRequest(appContext, locationId, format);
					DecorationListener listener = null;
					if ( view != null ) {
						listener = new DecorationListener(view, path, listView);
					}
					getNetworkManager(appContext).executeAsync(request, listener);
				}
			}
		}
	}

	@Override
	public void decorateAsync(Context context, ImageView view, String url, ImageFormat imageFormat, ListView listView) throws Exception {
		Context appContext = context.getApplicationContext();
		File path = StorageHelper.preparePhotoPath(appContext, url, imageFormat);
		// Exceptions from deriving the cache path reach the caller here, unlike the synchronous
		// url variant, which returns false.
		loadImage(appContext, view, url, path, imageFormat, listView);
	}

	/**
	 * Shared body for url images. It shows the cached file, or starts one external-image request
	 * per path with a listener that writes the file and redraws the view and the list.
	 */
	private void loadImage(Context appContext, ImageView view, String url, File path, ImageFormat format, ListView listView) {
		if (path.exists() && path.length() > 0) {
			decorate(view, path);
		} else {
			synchronized (mRunningRequests) {
				if (!mRunningRequests.contains(path.getAbsolutePath())) {
					mRunningRequests.add(path.getAbsolutePath());
					Log.v("garsavex", "fetch image: " + url);
					ExtImageRequest request = new ExtImageRequest(appContext, url, format);
					DecorationListener listener = null;
					if (view != null) {
						listener = new DecorationListener(view, path, listView);
					}
					getNetworkManager(appContext).executeAsync(request, listener);
				}
			}
		}
	}

	@Override
    public boolean fetchAsync(Context context, int locationId, ImageFormat format, Callable callback)
    {
        return fetchAsync(context, locationId, format, callback, false);
    }

    @Override
    public boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat format, Callable callback)
    {
        return fetchAsync(context, locationId, format, callback, true);
    }

    /**
     * Returns false only when a request for the same file is already running. It also returns true
     * when the file holds data and no refetch was asked; then nothing starts and the callback is
     * not called.
     */
    private boolean fetchAsync(Context context, int locationId, ImageFormat format, Callable callback, boolean refetch)
    {
        Context appContext = context.getApplicationContext();

        boolean fetchStarted = true;

        File path = StorageHelper.preparePhotoPath(appContext, locationId, format);

        synchronized (mRunningRequests)
        {
            // With refetch set, a download starts even for a present file. The request then
            // carries the file's modification time, and a 304 reply leaves the file as it was.
            if ( path != null && ( ! path.exists() || path.length() == 0 || refetch) )
            {
                if (mRunningRequests.contains(path.getAbsolutePath()))
                {
                    fetchStarted = false;
                }
                else
                {
                    // Freed again by FetchImageConnectionListener, at the start of onFinish or in
                    // onCancel and onError.
                    mRunningRequests.add(path.getAbsolutePath());

                    LocationImageRequest request;
                    if (refetch)
                    {
                        Log.i("garsavex","file last modified: "+path.lastModified());
                        request = new LocationImageRequest(appContext, locationId, format, path.lastModified());
                    }
                    else
                    {
                        request = new LocationImageRequest(appContext, locationId, format);
                    }
                    getNetworkManager(appContext).executeAsync(request, new FetchImageConnectionListener(callback, path));
                }

            }
        }

        return fetchStarted;
    }

    /**
     * Blocking counterpart of fetchAsync. It does not use the running-request set, so it can
     * overlap an async download of the same file.
     */
    private boolean fetch(Context context, int locationId, ImageFormat format, boolean refetch) throws IOException
    {
        Context appContext = context.getApplicationContext();

        boolean fetchSucceeded = false;

        File path = StorageHelper.preparePhotoPath(appContext, locationId, format);

        if (path != null && (!path.exists() || path.length() == 0 || refetch))
        {
            LocationImageRequest request;

            if (refetch)
            {
                Log.i("garsavex", "file last modified: " + path.lastModified());
                request = new LocationImageRequest(appContext, locationId, format, path.lastModified());
            }
            else
            {
                request = new LocationImageRequest(appContext, locationId, format);
            }

            ImageResponse response = getNetworkManager(appContext).execute(request);

            // The status code is only logged. Whether the file gets written depends on the content
            // length below alone.
            if (response.getHttpResponse().getStatusLine().getStatusCode() == 200)
            {
               Log.i("garsavex", "HttpStatus: 200 OK");
            }
            else if (response.getHttpResponse().getStatusLine().getStatusCode() == 304)
            {
                Log.i("garsavex", "HttpStatus: 304: Image not modified!");
            }
            else
            {
                Log.i("garsavex", "HttpStatus: " + response.getHttpResponse().getStatusLine().getStatusCode());
            }

            if (response != null && response.getContentLength() > 0)
            {
                // Overwrites the cache file with the body. Returns true only when something was
                // written.
                StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null);
                fetchSucceeded = true;
            }

        }

        return fetchSucceeded;
    }

	@Override
	public boolean fetch(Context context, int locationId, ImageFormat format) throws IOException {
        return fetch(context, locationId, format, false);
	}

    public boolean fetchIfModified(Context context, int locationId, ImageFormat format) throws IOException {
        return fetch(context, locationId, format, true);
    }



	@Override
	public File fetchMedia(Context context, int mediaId, ImageFormat format) throws IOException {
		File pathToImage = null;
		Context appContext = context.getApplicationContext();
		File path = StorageHelper.prepareMediaPath(appContext, mediaId, format);
		boolean fetchNeeded = !path.exists() || path.length() == 0;
		if (path != null && fetchNeeded) {
			ImageRequest request = new ImageRequest(appContext, mediaId, format);
			ImageResponse response = getNetworkManager(appContext).execute(request);
			if (response != null && response.getContentLength() > 0) {
				StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null);
				pathToImage = path;
			}
		} else {
			// Here the file already holds data, so fetchNeeded is false and the existing path is
			// returned.
			pathToImage = fetchNeeded ? null : path;
		}

		return pathToImage;
	}

	@Override
	public File fetchMedia(Context context, String url, ImageFormat format) throws IOException, NoSuchAlgorithmException {
		File pathToImage = null;
		Context appContext = context.getApplicationContext();
		File path = StorageHelper.preparePhotoPath(appContext, url, format);
		boolean fetchNeeded = !path.exists() || path.length() == 0;
		if (path != null && fetchNeeded) {
			ExtImageRequest request = new ExtImageRequest(appContext, url, format);
			ImageResponse response = getNetworkManager(appContext).execute(request);
			if (response != null && response.getContentLength() > 0) {
				StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null);
				pathToImage = path;
			}
		} else {
			pathToImage = fetchNeeded ? null : path;
		}

		return pathToImage;
	}

	/**
	 * Stores the media in the chapter's file location, where decorateChapter looks for it, instead
	 * of the generic media location.
	 */
	public void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId, int mediaId, ImageFormat format) {
		File path = StorageHelper.prepareChapterMediaPath(context, language, guideId, chapterId, format);
		fetchMediaIntoFileAsync(context, mediaId, format, path);
	}

	@Override
	public void fetchMediaAsync(Context context, int mediaId, ImageFormat format) {
		File path = StorageHelper.prepareMediaPath(context, mediaId, format);
		fetchMediaIntoFileAsync(context, mediaId, format, path);
	}

	/**
	 * Fire-and-forget download that is not tracked in the running-request set. Failures are only
	 * logged, so a later call retries while the file is still missing or empty.
	 */
	private void fetchMediaIntoFileAsync(Context context, int mediaId, ImageFormat format, final File path) {
		Context appContext = context.getApplicationContext();
		boolean fetchNeeded = !path.exists() || path.length() == 0;
		if (path != null && fetchNeeded) {
			ImageRequest request = new ImageRequest(appContext, mediaId, format);
			getNetworkManager(appContext).executeAsync(request, new ConnectionListener<ImageResponse>() {
				@Override
				public void onStart(Request<ImageResponse> request) {}

				@Override
				public void onCancel(Request<ImageResponse> request) {}

				@Override
				public void onError(Request<ImageResponse> request, Exception exception) {
					Log.e("garsavex", "Media fetch request failed", exception);
				}

				@Override
				public void onFinish(Request<ImageResponse> request, ImageResponse response) {
					if ( response != null && response.getContentLength() > 0) {
						try {
							StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null);
						} catch (IOException e) {
							Log.e("garsavex", "Media fetch request failed", e);
						}
					}
				}
			});
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void decorate(ImageView view, File path) {
		if (view != null ) {
			Drawable photo = null;
			Map<String,WeakReference<Drawable>>photoCache = null;

			// Only creating or clearing the map needs this lock. The map itself is synchronized,
			// so the get and put below run outside it.
			synchronized( instance ) {
				// get or create photo cache
				if ( mPhotoCache != null ) {
					photoCache = mPhotoCache.get();
					// Example: once 21 distinct paths are cached, the next call clears the map and
					// every photo is decoded again when next shown.
					if ( photoCache != null && photoCache.size() > MAX_CACHE_ENTRIES ) {
						photoCache.clear();
					}
				}
				if ( photoCache == null ) {
					photoCache = Collections.synchronizedMap(new HashMap());
					mPhotoCache = new WeakReference(photoCache);
				}
			}

			// get photo from cache
			WeakReference<Drawable> weakRef = photoCache.get(path.getAbsolutePath());
			if ( weakRef != null ) {
				photo = weakRef.get();
			}

			// still not loaded
			if ( photo == null ) {
				// A miss also occurs when the drawable was collected even though its key remains.
				photo = loadFromPath(path);
				if ( photo != null ) {
					photoCache.put(path.getAbsolutePath(), new WeakReference(photo));
				}
			}

			// now we have a photo
			if ( photo != null ) {
				view.setImageDrawable(photo);
			}
		}
	}

	/**
	 * Returns null on failure and deletes a file that cannot be decoded, so the next async call
	 * sees it as absent and downloads it again.
	 */
	private Drawable loadFromPath(File path) {
		Drawable photo = null;
		try {
			photo = Drawable.createFromPath(path.getAbsolutePath());
			if ( photo == null && path.exists() ) {
				path.delete();
			}
		} catch (Throwable t) {
			Log.e("garsavex", "could not create photo "+path.getAbsolutePath(),t);
			if ( path.exists() ) {
				try {
					path.delete();
				} catch (Throwable t1) {}
			}
		}
		return photo;
	}

	/**
	 * Obtained once with the application context and reused for every request.
	 */
	private NetworkManager getNetworkManager(Context context) {
		if ( mNetworkManager == null ) {
			mNetworkManager = NetworkManager.getInstance(context.getApplicationContext());
		}
		return mNetworkManager;
	}

	@Override
	public ImageFormat getCoverFlowFormat(Context context) {
		if (mCoverFlowFormat == null) {
			Context appContext = context.getApplicationContext();
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			int  nWidth = metrics.widthPixels;    
			// Example: a 480-pixel-wide screen gets F600x400, 320 gets F300x200, and 240 or less
			// gets F180. The width seen on the first call decides for all later calls.
			mCoverFlowFormat = nWidth > 400 ? ImageFormat.F600x400 : nWidth > 240 ? ImageFormat.F300x200 : ImageFormat.F180;
		}
		return mCoverFlowFormat;
	}

	@Override
	public void resize(File srcPhoto, File dstPhoto, ImageFormat dstFormat) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPhoto.getAbsolutePath(), options);
		// Integer division. A 1000x700 source and a format expecting 300x200 give 3 for both
		// ratios, so the sample size is 3; the max with 1 keeps small sources from a zero ratio.
		float scaleW = Math.max(1, options.outWidth / dstFormat.getExpectedWidth());
		float scaleH = Math.max(1, options.outHeight / dstFormat.getExpectedHeight());
		float scaleFactor = Math.min(scaleW, scaleH);

        options.inSampleSize = (int)scaleFactor;
        options.inJustDecodeBounds = false;

        Log.d("garsavex", "resize | reading src photo "+options.outWidth+"x"+options.outHeight+" with scale factor "+options.inSampleSize);
		Bitmap srcBitmap = BitmapFactory.decodeFile(srcPhoto.getAbsolutePath(), options);

		// now the bitmap is read - we exactly know it's size, so, lets calculate true scale factor
		scaleW = (float)dstFormat.getExpectedWidth() / srcBitmap.getWidth();
		scaleH = (float)dstFormat.getExpectedHeight() / srcBitmap.getHeight() ;
		float trueScaleFactor = (float)Math.max(scaleW, scaleH);

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(trueScaleFactor, trueScaleFactor);

		// determine the new bitmap's size
		float newWidth = srcBitmap.getWidth() * trueScaleFactor;
		float newHeight = srcBitmap.getHeight() * trueScaleFactor;

		Log.d("garsavex","resize | scaled foto to "+((int)newWidth)+"x"+((int)newHeight)+" with scale factor "+trueScaleFactor);

		Bitmap dstBitmap = Bitmap.createBitmap((int)newWidth, (int)newHeight, srcBitmap.getConfig());
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawBitmap(srcBitmap, scaleMatrix, null);

		// The stream is closed even when compression throws.
		FileOutputStream out = new FileOutputStream(dstPhoto);
		try {
			Log.d("garsavex","writing resized image to "+dstPhoto.getAbsolutePath());
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}

	}

	@Override
	public void decorateSplashScreen(IActivity activity, ImageView imageView) {
		Context appContext = activity.getActivity();
		boolean decorated = false;
		final DeviceInfo deviceInfo = DataController.getInstance().getDeviceInfo(appContext);
		StringBuffer fileName = new StringBuffer(SPLASH_FILENAME_PREFIX);
		fileName.append(activity.getLanguage().toString()).append('-');
		fileName.append(deviceInfo.getOperatorId()).append('-');
		fileName.append(deviceInfo.getOperatorName());
		fileName.append(SPLASH_FILENAME_POSTFIX);
		File path = new File(StorageHelper.configuredAbsoluteFilePath(appContext, fileName.toString()));

		SplashScreenRequest request = null;
		try {
			if ( path.exists() ) {
				decorate(imageView, path);
				// With a cached file present, the request is built with the file's modification
				// time.
				request = new SplashScreenRequest(appContext, activity.getLanguage(), path.lastModified());
			} else {
				request = new SplashScreenRequest(appContext, activity.getLanguage());

				String operatorCode = deviceInfo.getOperatorId();

				// Example: an operator id beginning with 262 selects the bundled
				// splashscreen_de.png. If no prefix matches or the asset fails, the device's ISO
				// country picks the asset.
				for ( String[] m : SPLASHMAP ) {
					if ( operatorCode != null && operatorCode.startsWith(m[0])) {
						if ( decorateSplashWithAsset(appContext, imageView, m[1])) {
							decorated = true;
							break;
						}
					}
				}

				if ( !decorated ) {
					decorateSplashWithAsset(appContext, imageView, deviceInfo.getIsoCountry());
				}
			}
		} catch (Exception e) {
			Log.e("garsavex", "splash screen decoration failed", e);
		} finally {
			// download the (newer) splash screen into the cache file
			if ( request != null ) {
				// Runs whether or not decoration threw. The listener has no view, so the download
				// only replaces the cache file, which the next splash call shows.
				getNetworkManager(appContext).executeAsync(request, new DecorationListener(null, path));
			}
		}
	}

	/**
	 * Any failure, such as a missing asset or a null country, yields false so the caller can try
	 * the next candidate.
	 */
	private boolean decorateSplashWithAsset(Context appContext, ImageView imageView, String isoCountry) {
		boolean decorated = false;
		try {
			String fileName = SPLASH_FILENAME_PREFIX+isoCountry.toLowerCase()+SPLASH_FILENAME_POSTFIX;
			InputStream in = appContext.getAssets().open(fileName);
			try {
				imageView.setImageDrawable(Drawable.createFromStream(in, fileName));
			} finally {
				in.close();
			}
			decorated = true;
		} catch (Exception e) {}
		return decorated;
	}

	/**
	 * Writes a downloaded body to its path, then posts a message so the view is decorated on the
	 * handler's thread. Cancel, error and finish each remove the path from the running set.
	 */
	private class DecorationListener implements ConnectionListener<ImageResponse> {

		private ImageView mView = null;
		private AbsListView mListView = null;
		private File mPath = null;
		private Handler mHandler = null;

		public DecorationListener(ImageView view, File path) {
			mPath = path;
			mView = view;
			// A Handler binds to the looper of the thread that creates it, so the listener must be
			// built on a thread that has one.
			mHandler = new DecorationHandler();
		}
		public DecorationListener(ImageView view, File path, AbsListView listView) {
			mPath = path;
			mView = view;
			mHandler = new DecorationHandler();
			mListView = listView;
		}

		@Override
		public void onStart(Request<ImageResponse> request) {
		}

		@Override
		public void onCancel(Request<ImageResponse> request) {
			mHandler = null;
			synchronized (mRunningRequests) {
				mRunningRequests.remove(mPath.getAbsolutePath());
			}
		}

		@Override
		public void onError(Request<ImageResponse> request, Exception exception) {
			mHandler = null;
			Log.e("garsavex", "decoration failed", exception);
			synchronized (mRunningRequests) {
				mRunningRequests.remove(mPath.getAbsolutePath());
			}
		}

		@Override
		public void onFinish(Request<ImageResponse> request, ImageResponse response) {
			try {
				if ( response != null && response.getContentLength() > 0) {
					StorageHelper.writeInputStreamToFile(
							response.getStream(),
							mPath,
							response.getContentLength(),
							null,
							0,
							null
							);
					// Only a non-empty body written without error triggers redrawing. Otherwise
					// the view stays as it was.
					mHandler.sendEmptyMessage(0);
				}
			} catch (IOException e) {
				Log.e("garsavex", "decoration failed", e);
			} finally {
				// The path is released only after the file is written, so a caller never sees
				// a partial file without a running request.
				synchronized (mRunningRequests) {
					mRunningRequests.remove(mPath.getAbsolutePath());
				}
			}
		}

		/**
		 * Reads the just-written file through the drawable cache. Invalidating the list makes it
		 * rebuild and redraw its rows.
		 */
		private class DecorationHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				decorate(mView, mPath);
				if ( mListView != null ) {
					mListView.invalidateViews();
				}
			}
		};

	}

	/**
	 * Listener for fetchAsync. It writes the body only on 200, treats 304 as success without
	 * touching the file, and calls the callback in both cases; other codes are logged and the
	 * callback is skipped.
	 */
	private static final class FetchImageConnectionListener implements ConnectionListener<ImageResponse>
	{
		private final Callable mCallback;
		private final File mPath;

		private FetchImageConnectionListener(Callable callback, File path)
		{
			mCallback = callback;
			mPath = path;
		}

		@Override
		public void onStart(Request<ImageResponse> request) {
		}

		@Override
		public void onCancel(Request<ImageResponse> request) {
			synchronized (mRunningRequests) {
				mRunningRequests.remove(mPath.getAbsolutePath());
			}
		}

		@Override
		public void onError(Request<ImageResponse> request, Exception exception) {
			Log.e("garsavex", "Image download failed", exception);
			synchronized (mRunningRequests) {
				mRunningRequests.remove(mPath.getAbsolutePath());
			}
		}

		@Override
		public void onFinish(Request<ImageResponse> request, ImageResponse response) {
			try {
				// Freed before the write, so a new request for the same path can start while this
				// body is still being written.
				synchronized (mRunningRequests) {
					mRunningRequests.remove(mPath.getAbsolutePath());
				}
				if (response.getHttpResponse().getStatusLine().getStatusCode() == 200)
				{
                    Log.i("garsavex", "HttpStatus: 200 OK");
                    StorageHelper.writeInputStreamToFile( response.getStream(), mPath, response.getContentLength(), null, 0, null );
					if ( mCallback != null )
                    {
						mCallback.call();
					}
				}
				else if (response.getHttpResponse().getStatusLine().getStatusCode() == 304)
				{
					Log.i("garsavex","HttpStatus: 304: Image not modified!");
					if ( mCallback != null )
					{
						mCallback.call();
					}
				}
				else
				{
					Log.i("garsavex", "HttpStatus: " + response.getHttpResponse().getStatusLine().getStatusCode());
					Log.e("garsavex", String.format("Image download for %s failed: %s", mPath.getAbsoluteFile(), response.getHttpResponse().getStatusLine().toString()));
				}

			} catch (Exception e) {
				Log.e("garsavex", "Image download failed", e);
			}
		}
	}

	@Override
	public ListDownload startListDownload(Context context, List<? extends Location> toDownload, ImageFormat format) {
		BackgroundListDownload downloader = new BackgroundListDownload(context.getApplicationContext(), toDownload, format);
		new Thread(downloader).start();
		return downloader;
	}

	@Override
	public void stopListDownload(ListDownload download) {
		download.stop();
	}

	/**
	 * Downloads images for each location in list order on its own thread, blocking through fetch
	 * and fetchMedia, so each item finishes before the next starts.
	 */
	private final class BackgroundListDownload extends ListDownload implements Runnable {

		private List<? extends Location> mList = null;
		private volatile boolean mStopped = false;
		private Context mContext;
		private ImageFormat mFormat;

		public BackgroundListDownload(
				Context context, 
				List<? extends Location> toDownload, 
				ImageFormat format) {
			mList = toDownload;
			mContext = context;
			mFormat = format;
		}

		@Override
		protected void stop() {
			// Takes effect before the next location; a download already under way completes first.
			mStopped = true;
		}

		@Override
		public void run() {
			for( Location location: mList) {
				if (mStopped) {
					return;
				}
				int locationId = location.getLocationId();
				try {
					// ids below 1000000000 are regular locations, ids above 1600000000 carry a media id offset by 1600000000
					if ( locationId < ServerSideChapter.SSC_LOCATION_OFFSET ) {
						if ( location.getHasImage() ) {
							fetch(mContext, locationId, mFormat);
						}
					} else if ( locationId > ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN ) {
						// The media id is the location id minus the offset. For example, an id 42
						// above MEDIA_LOCATION_ID_SPACE_BEGIN fetches media 42.
						fetchMedia(mContext, locationId - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN, mFormat);
					}
				} catch (Exception e) {
					// A failure for one location is logged and the loop moves on to the next.
					Log.e("garsavex","Could not download image for "+locationId, e);
				}
			}
			// Also set when the loop ends normally, so the flag is true once the run is over,
			// whether it was stopped or finished.
			mStopped = true;
		}
	};
}
