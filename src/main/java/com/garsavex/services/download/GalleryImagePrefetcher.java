/*
 * Acts as the database callback that queues image downloads after a guide is stored. call first
 * requests media for every gallery-item chapter in the given database and closes it. It then
 * clears the guide's chapter media directory and asynchronously requests the chapter icon list,
 * queuing a preview-format image fetch for each icon with a nonzero media id. The OrMapper passed
 * to call is closed here, so the caller must not use it afterwards.
 */
package com.garsavex.services.download;

import android.content.Context;
import android.util.Log;

import com.garsavex.database.DatabaseManagerInterface;
import com.garsavex.database.or.OrMapper;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.MobileChapterIconsRequest;
import com.garsavex.network.api.MobileChapterIconsResponse;

import java.io.File;

/**
 * Prefetches the gallery item images and mobile chapter images of a downloaded guide.
 */
public class GalleryImagePrefetcher implements DatabaseManagerInterface.Callback<OrMapper> {
	/**
	 * Application context used for storage paths, network requests and image formats.
	 */
	private final Context mContext;


	/**
	 * Create a new prefetcher for gallery images (using the given context)
	 *
	 * @param applicationContext application context
	 */
	GalleryImagePrefetcher(Context applicationContext) {
		this.mContext = applicationContext;
	}


	@Override
	public void call(OrMapper database, Guide metaData) {
		// Gallery prefetching runs first because it closes the database; the chapter image step
		// needs only the guide metadata.
		prefetchGalleryImages(database);
		prefetchMobileChapterImages(metaData);
	}

	private void prefetchMobileChapterImages(Guide metaData) {
		Log.d("garsavex", "prefetching mobile chapter images");

		// Old chapter images are removed before the request, so they are gone even if the request
		// later fails.
		deleteMobileChapterImages(metaData);
		MobileChapterIconsRequest request = new MobileChapterIconsRequest(mContext, metaData.getLanguage(), metaData.getLocationId());
		NetworkManager.getInstance(mContext).executeAsync(request, new ConnectionListener<MobileChapterIconsResponse>() {

			@Override
			public void onStart(Request<MobileChapterIconsResponse> request) {
			}

			@Override
			public void onCancel(Request<MobileChapterIconsResponse> request) {
			}

			@Override
			public void onError(Request<MobileChapterIconsResponse> request, Exception e) {
			}

			@Override
			public void onFinish(Request<MobileChapterIconsResponse> request, MobileChapterIconsResponse response) {
				final PhotoManager pm = PhotoManager.getInstance();

				for (MobileChapterIconsResponse.MobileChapterIcon chapterIcon : response.getMobileChapterIcons()) {
					// Icons with media id 0 are skipped; every other icon is fetched in the
					// default preview format.
					if (chapterIcon.getMediaId() != 0) {
						pm.fetchChapterMediaAsync(mContext,
								metaData.getLanguage(),
								metaData.getLocationId(),
								chapterIcon.getChapterId(),
								chapterIcon.getMediaId(),
								ImageFormat.getDefaultImagePreviewFormat(mContext));
					}
				}

			}
		});
	}

	private void deleteMobileChapterImages(Guide metaData) {
		File baseImagePath = StorageHelper.getChapterMediaBasePath(mContext, metaData.getLanguage(), metaData.getLocationId());
		// Deletes the chapter media directory without reporting any progress.
		StorageHelper.deleteDirectory(baseImagePath, false, null, 0, null);
	}

	/**
	 * Prefetch all gallery images for the given guide (database)
	 *
	 * @param database current guide database
	 */
	protected void prefetchGalleryImages(OrMapper database) {

		ResultSet<ServerSideChapter> gallery = null;
		try {
			gallery = database.getResultSet(ServerSideChapter.class);
			// Only chapters whose itemType matches the gallery item id are prefetched.
			gallery = gallery.search(new SelectionArguments().add("itemType", ServerSideChapter.ListItemType.GalleryItem.getId()));

			final PhotoManager pm = PhotoManager.getInstance();

			// launch prefetch requests
			for (ServerSideChapter chap : gallery) {
				// derive the media id from the chapter's location id
				int mediaId = chap.getLocationId() - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN;
				pm.fetchMediaAsync(mContext, mediaId, null);
			}
		} catch (Exception e) {
			Log.e("garsavex", "Image prefetch failed", e);
		} finally {
			if (gallery != null) {
				gallery.close();
			}
			if (database != null) {
				// The underlying database is closed even when the query fails.
				database.getDatabase().close();
			}
		}
	}
}
