/*
 * Runs guide download and deletion jobs on the handler's looper thread: handleMessage reads a
 * Guide and a Mode from the message's Bundle and dispatches to methods that fetch or remove the
 * guide data, the node index database, the offline map archive or the photos. Each step reports to
 * the service through sendProgressMessage, first with a start code at 0 of 100 and then with a
 * result code at 100 of 100. When a step completes, it records the change through
 * DatabaseManager.updatePurchaseState or a removal call. A shared volatile isCancelled flag is
 * checked by the photo loops and the map extraction to abort. The service's onRequestDone runs in
 * the finally block of each handled message.
 */
package com.garsavex.services.download;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.BinaryResponse;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.GuideNodeIndexDbDownloadRequest;
import com.garsavex.network.api.GuideNodeIndexDbDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.MapDownloadRequest;
import com.garsavex.network.api.MapDownloadResponse;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Special handler for download service
 */
class DownloadServiceHandler extends AbstractServiceHandler {
	private final DownloadService mService;
	/**
	 * Read by the photo loops and the map extraction callback; volatile so a write made on another
	 * thread is visible to them.
	 */
	private volatile boolean isCancelled = false;
	/**
	 * Connected on the first call to getDatabaseManager and then reused for every later message.
	 */
	private DatabaseManager mDatabaseManager;
	private NetworkManager mNetworkManager;

	/**
	 * Thrown from the photo loops and the tar renamer when isCancelled is set, so callers can
	 * report a cancel code (24) instead of their failure code.
	 */
	public class OperationAbortedException extends Exception {
	}

	/**
	 * The network manager is taken once from the application context and used for the guide, node
	 * index and map requests.
	 */
	public DownloadServiceHandler(Looper looper, DownloadService downloadService) {
		super(looper);
		this.mService = downloadService;
		mNetworkManager = NetworkManager.getInstance(mService.getApplicationContext());
	}

	@Override
	public void handleMessage(Message msg) {
		// Precondition: msg.obj is a Bundle holding a Serializable Guide under "guide" and a Mode
		// under "mode".
		Bundle arguments = (Bundle) msg.obj;
		Guide guide = (Guide) arguments.getSerializable("guide");
		Mode mode = (Mode) arguments.getSerializable("mode");

		try {
			Log.i("garsavex", "Message: " + msg);
			if (guide != null) {
				Log.i("garsavex", "Guide: " +  guide.getLocationId());
			}

			// Each message first clears the cancel flag; only the cancel case sets it again.
			isCancelled = false;
			boolean done = false;

			switch (mode) {
			case cancel:
				isCancelled = true;
				break;

			case upgrade:
			case update:
			case download:
				// The node index result is ignored, so the guide download runs even when the index
				// step fails.
				addGuideNodeIndexDb(guide, Mode.download_node_index_db);
				done = addGuide(guide, mode);
				if (done) {
					downloadOperationDone(guide);
				}
				break;

			case download_map:
				done = getOfflineMap(guide, mode);
				if (done) {
					downloadOperationDone(guide);
				}
				break;

			case download_photo:
				done = getPhotos(guide, mode);
				if (done) {
					downloadOperationDone(guide);
				}
				break;

			// The && chain short-circuits: the map is fetched only if the guide step returned
			// true, and photos only if the map did. The guide step runs as Mode.update.
			case download_all:
				addGuideNodeIndexDb(guide, Mode.download_node_index_db);
				done = addGuide(guide, Mode.update) && getOfflineMap(guide, Mode.download_map)
						&& getPhotos(guide, Mode.download_photo);
				if (done) {
					downloadOperationDone(guide);
				}
				break;

			case delete_map:
				deleteMap(guide, mode);
				break;

			case delete_photos:
				deletePhotos(guide, mode);
				break;

			case delete_guide:
				// Map and photos are removed only when the first purchase state has their
				// timestamps; a null state skips both. The node index database and the guide are
				// removed in every case.
				GuidePurchaseState purchaseState = (GuidePurchaseState) guide.getPurchaseInfo().first();
				if (purchaseState != null) {
					if (purchaseState.getTimestampMap() != null) {
						deleteMap(guide, Mode.delete_map);
					}
					if (purchaseState.getTimestampPhotos() != null) {
						deletePhotos(guide, Mode.delete_photos);
					}
				}
				deleteGuideNodeIndexDb(guide, Mode.delete_node_index_db);
				deleteGuide(guide, mode);
				break;

			}

		} catch (Exception e) {
			Log.e("garsavex", " action failed: " + mode, e);
			// Any exception escaping a step, including a null mode or a missing purchase info,
			// ends with code 7 at full progress.
			mService.sendProgressMessage(mService.getProgressReceiverProxy(), 7, 100, 100, guide);
		} finally {
			// when done, notify the service
			mService.onRequestDone(msg);
		}
	}

	/**
	 * Sent only when every download step of the current case returned true.
	 */
	private void downloadOperationDone(Guide guide) {
		int resultProgressMessage = 25;
		mService.sendProgressMessage(mService.getProgressReceiverProxy(), resultProgressMessage, 100, 100, guide);
	}

	/**
	 * Deletes the preview and cover-flow files of every location flagged hasImage, then updates
	 * the purchase state. It ends with 22 after the loop completes, 24 on cancel and 23 on any
	 * other exception.
	 */
	private void deletePhotos(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

		mService.sendProgressMessage(progressReceiverProxy, 19, 0, 100, guide);

		int resultProgressMessage = 22;
		ResultSet<GuideLocation> rs= null;
		try {
			Context context = mService.getApplicationContext();
			rs = (ResultSet) guide.getLocations();
			rs = rs.search(new SelectionArguments().add("hasImage", 1));

			PhotoManager photoManager = PhotoManager.getInstance();
			ImageFormat coverFlowFormat = photoManager.getCoverFlowFormat(mService.getApplicationContext());
			ImageFormat previewFormat = ImageFormat.getDefaultImagePreviewFormat(context);

			int numberOfPhotos = rs.count();
			int currentPhoto = 0;
			for (GuideLocation gl : rs) {
				int locationId = gl.getLocationId();
				Log.d("garsavex", "deleting photo " + (currentPhoto + 1) + " of " + numberOfPhotos + " loc:" + locationId);

				File thumbFile = StorageHelper.preparePhotoPath(context, locationId, previewFormat);
				// The return value of delete is ignored, so a missing file does not stop the loop.
				thumbFile.delete();

				File coverFile = StorageHelper.preparePhotoPath(context, locationId, coverFlowFormat);
				coverFile.delete();

				// currentPhoto++ passes the value before incrementing: with 5 photos the reports
				// run 0 of 5 through 4 of 5.
				mService.sendProgressMessage(progressReceiverProxy, 21, currentPhoto++, numberOfPhotos, guide);
				// Checked after each photo, so the current photo's files are already gone when a
				// cancel is detected.
				if (isCancelled) {
					throw new OperationAbortedException();
				}

			}

			DatabaseManager dm = getDatabaseManager();
			// Reached only if the loop was not aborted, so a cancelled deletion leaves the
			// purchase state unchanged.
			dm.updatePurchaseState(guide, mode);
		} catch (OperationAbortedException e) {
			Log.e("garsavex", "Photo deletion canceled", e);
			resultProgressMessage = 24;
		} catch (Exception e) {
			Log.e("garsavex", "Photo deletion failed", e);
			resultProgressMessage = 23;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
	}

	/**
	 * Deletes the guide's map directory through StorageHelper, which reports with code 21. The
	 * result is 22 and the purchase state is updated only when deleteDirectory returns true;
	 * otherwise the result is 23.
	 */
	private void deleteMap(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		mService.sendProgressMessage(progressReceiverProxy, 20, 0, 100, guide);

		int resultProgressMessage;

		try {
			Context context = mService.getApplicationContext();
			File mapDir = StorageHelper.getMapPath(context, guide.getLocationId());
			boolean deleted = StorageHelper.deleteDirectory(mapDir, true, progressReceiverProxy, 21, guide);
			resultProgressMessage = deleted ? 22 : 23;

			if (resultProgressMessage == 22) {
				DatabaseManager dm = getDatabaseManager();
				dm.updatePurchaseState(guide, mode);
			}

		} catch (Exception e) {
			Log.e("garsavex", "Photo deletion failed", e);
			resultProgressMessage = 23;
		}

		mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
	}

	/**
	 * Removes the guide from the database with sub-progress code 21. The result is 22 if
	 * removeGuide returns normally and 23 on any exception.
	 */
	private void deleteGuide(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		mService.sendProgressMessage(progressReceiverProxy, 18, 0, 100, guide);

		int resultProgressMessage;
		try {
			DatabaseManager dm = getDatabaseManager();
			dm.removeGuide(guide, progressReceiverProxy, 21, guide);
			resultProgressMessage = 22;
		} catch (Exception e) {
			Log.e("garsavex", "Guide deletion failed", e);
			resultProgressMessage = 23;
		}

        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
	}

	/**
	 * Same scheme as deleteGuide, but it starts with code 33 and removes only the guide's node
	 * index database.
	 */
	private void deleteGuideNodeIndexDb(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		mService.sendProgressMessage(progressReceiverProxy, 33, 0, 100, guide);

		int resultProgressMessage;
		try {
			DatabaseManager dm = getDatabaseManager();
			dm.removeGuideNodeIndexDb(guide, progressReceiverProxy, 21, guide);
			resultProgressMessage = 22;
		} catch (Exception e) {
			Log.e("garsavex", "Guide deletion failed", e);
			resultProgressMessage = 23;
		}

        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
	}

	/**
	 * Requests the preview and cover-flow image of each location flagged hasImage and reports per
	 * photo with code 14. It returns true and sends 16 only when the loop completes and the
	 * purchase state is written.
	 */
	private boolean getPhotos(Guide guide, Mode mode) {
		boolean done;

		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		mService.sendProgressMessage(progressReceiverProxy, 15, 0, 100, guide);

		ResultSet<GuideLocation> rs= null;
		NetworkManager nm = null;
		int resultProgressMessage;

		try {
			Context context = mService.getApplicationContext();
			rs = (ResultSet) guide.getLocations();
			rs = rs.search(new SelectionArguments().add("hasImage", 1));

			PhotoManager photoManager = PhotoManager.getInstance();

			// reduce timeout for this bulk loading process
			nm = NetworkManager.getInstance(mService.getApplicationContext());
			// The shared NetworkManager keeps this divider until the finally block resets it to 1,
			// so later requests get the normal timeout even if the loop throws.
			nm.setTimeoutDivider(mService.getApplicationContext().getResources().getInteger(R.integer.network_socket_timeout_bulk_download_divider));

			ImageFormat coverFlowFormat = photoManager.getCoverFlowFormat(mService.getApplicationContext());
			ImageFormat previewFormat = ImageFormat.getDefaultImagePreviewFormat(context);

			int numberOfPhotos = rs.count();
			int currentPhoto = 0;
			for (GuideLocation gl : rs) {
				int locationId = gl.getLocationId();

				Log.d("garsavex", "loading photo " + (currentPhoto + 1) + " of " + numberOfPhotos + " loc:" + locationId);

				photoManager.fetchAsyncIfModified(context, locationId, previewFormat, null);
				photoManager.fetchAsyncIfModified(context, locationId, coverFlowFormat, null);

				mService.sendProgressMessage(progressReceiverProxy, 14, currentPhoto++, numberOfPhotos, guide);

				if (isCancelled) {
					throw new OperationAbortedException();
				}
			}

			DatabaseManager dm = getDatabaseManager();
			dm.updatePurchaseState(guide, mode);
			done = true;
			resultProgressMessage = 16;
		} catch (OperationAbortedException e) {
			done = false;
			Log.e("garsavex", "Photo fetching aborted", e);
			// A cancel is not an IOException, so getErrorMessage always leaves it at 24 here; with
			// a null response, only the exact "No space left on device" message could change the
			// code.
			resultProgressMessage = getErrorMessage(null, 24, e);
		} catch (Exception e) {
			done = false;
			Log.e("garsavex", "Photo fetching failed", e);
			resultProgressMessage = getErrorMessage(null, 17, e);
		} finally {
			if (nm != null) {
				// Restores the divider on every exit path.
				nm.setTimeoutDivider(1);
			}
			if (rs != null) {
				rs.close();
			}
		}

		mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
		return done;
	}

	/**
	 * Downloads the map archive and extracts it into the guide's map directory. It returns true
	 * and sends 12 only after extraction and the purchase state update. A null or failed response,
	 * or a directory that cannot be created, leaves the initial code 13 and false. Exceptions from
	 * the request or createParentDir occur before the try and reach handleMessage.
	 */
	private boolean getOfflineMap(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		mService.sendProgressMessage(progressReceiverProxy, 11, 0, 100, guide);
		boolean done = false;
		int resultProgressMessage = 13;

		UserData userData = DataController.getInstance().getUserData();
		MapDownloadRequest req = new MapDownloadRequest(mService.getApplicationContext(), guide, userData);
		MapDownloadResponse resp = mNetworkManager.execute(req);

		File mapPath = StorageHelper.getMapPath(mService, guide.getLocationId());
		StorageHelper.createParentDir(mapPath);

		try {
			// clean up first
			if (mapPath.exists() && mapPath.isFile()) {
				mapPath.delete();
			}

			if (!mapPath.exists() && !mapPath.mkdirs()) {
				Log.d("garsavex", "Cannot create map directory " + mapPath.getAbsolutePath());
			} else if (resp != null && !resp.requestFailed()) {
				// all set - time to download the map:
				StorageHelper.tarExtract(resp.getStream(), mapPath, resp.getContentLength(), progressReceiverProxy, 10, guide,
					new StorageHelper.FileRenamer() {
						@Override
						public String doRename(String inFileName) throws OperationAbortedException {
							if (isCancelled) {
								throw new OperationAbortedException();
							}
							return inFileName;
						}
					});

				// & store purchase state in database:
				DatabaseManager dm = getDatabaseManager();
				dm.updatePurchaseState(guide, mode);

				done = true;
				resultProgressMessage = 12;
			}
		}  catch (OperationAbortedException e) {
			Log.e("garsavex", "Map download canceled", e);
			resultProgressMessage = getErrorMessage(resp, 24, e);
		} catch (Exception e) {
			Log.e("garsavex", "Map download failed", e);
			resultProgressMessage = getErrorMessage(resp, 13, e);
		}

		mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);
		return done;
	}

	/**
	 * Queues a cover image fetch for the guide, downloads the guide data and stores it in the
	 * database with a GalleryImagePrefetcher as callback. It then reloads the stored guide and
	 * restores its in-app product id if the stored copy lacks one. It returns true and sends 6 on
	 * success; it sends 7, or 8 for disk-space errors, otherwise.
	 */
	private boolean addGuide(Guide guide, Mode mode) {
		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		Handler progressReceiver = progressReceiverProxy.getProgressReceiver();
		int resultProgressMessage;
		boolean done;
		mService.sendProgressMessage(progressReceiver, 5, 0, 100, guide);

		// pre-fetch guide location image:
		PhotoManager pm = PhotoManager.getInstance();
		ImageFormat coverFlowFormat = pm.getCoverFlowFormat(mService.getApplicationContext());
		pm.fetchAsync(mService.getApplicationContext(), guide.getLocationId(), coverFlowFormat, null);

        // invoke download:
		UserData userData = DataController.getInstance().getUserData();
		GuideDownloadRequest request = new GuideDownloadRequest(mService.getApplicationContext(), guide, mode, userData);
        GuideDownloadResponse response = mNetworkManager.execute(request);

        if (response != null) {
	        try {
	        	if (!response.requestFailed()) {
					// Captured before the reload below, because the reload replaces guide with the
					// stored copy, whose id may be empty.
					String inAppProductBase = guide.getInAppProductId();

					// save into database:
					DatabaseManager dm = getDatabaseManager();
			        // The purchase state is written before the data is added, so it stays updated
			        // even if addGuide then throws.
			        dm.updatePurchaseState(guide, mode);
			        dm.addGuide(guide, response.getStream(), response.getContentLength(), progressReceiverProxy, new GalleryImagePrefetcher(mService.getApplicationContext()));

			        // set inapp product correctly
			        String marketProductCode = guide.getMarketProductCode();
			        guide = dm.getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage()); // reload
			        if (TextUtils.isEmpty(guide.getInAppProductId()) && !TextUtils.isEmpty(inAppProductBase)) {
			        	guide.setInAppProductId(inAppProductBase);
			        	guide.setMarketProductCode(marketProductCode);

			        	List<Guide> guides = new ArrayList<Guide>();
			        	guides.add(guide);
			        	// Writes the restored product id and market code back through the purchase
			        	// mappings.
			        	dm.addPurchaseMappings(guides);
			        }

			        resultProgressMessage = 6;
			        done = true;
	        	} else {
	        		done = false;
	        		resultProgressMessage = 7;
	        	}
	        } catch (Exception e) {
	        	done = false;
				Log.e("garsavex", "adding Guide failed", e);
				resultProgressMessage = getErrorMessage(response, 7, e);
			}
        } else {
        	done = false;
        	resultProgressMessage = 7;
        }

        // After a successful run, this reports the reloaded guide rather than the one passed in.
        mService.sendProgressMessage(progressReceiver, resultProgressMessage, 100, 100, guide);
		return done;
	}

	/**
	 * Returns true without sending any message when the enable_node_index resource is false.
	 * Otherwise it downloads the guide's node index database. Status 304 and 404 count as success
	 * with code 30 and store nothing; any other successful response is stored and updates the
	 * purchase state.
	 */
	private boolean addGuideNodeIndexDb(Guide guide, Mode mode) {
		if (!mService.getApplicationContext().getResources().getBoolean(R.bool.enable_node_index)) {
			return true;
		}

		ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
		Handler progressReceiver = progressReceiverProxy.getProgressReceiver();
		int resultProgressMessage;
		boolean done;
		mService.sendProgressMessage(progressReceiver, 29, 0, 100, guide);

		// invoke download:
		GuideNodeIndexDbDownloadRequest request = new GuideNodeIndexDbDownloadRequest(mService.getApplicationContext(), guide);
		GuideNodeIndexDbDownloadResponse response = mNetworkManager.execute(request);

		if (response != null) {
			try {
				if (!response.requestFailed()) {
					if (response.getHttpResponse().getStatusLine().getStatusCode() == 304) {
						Log.v("garsavex", "node index db was not modified");
					} else if (response.getHttpResponse().getStatusLine().getStatusCode() == 404) {
						Log.v("garsavex", "node index db not available");
					} else {
						// save into database:
						DatabaseManager dm = getDatabaseManager();
						dm.addGuideNodeIndexDb(guide, response.getStream(), response.getContentLength(), progressReceiverProxy);
						dm.updatePurchaseState(guide, mode);
					}

					resultProgressMessage = 30;
					done = true;
				} else {
					done = false;
					resultProgressMessage = 31;
				}
			} catch (Exception e) {
				done = false;
				Log.e("garsavex", "adding Guide failed", e);
				resultProgressMessage = getErrorMessage(response, 31, e);
			}
		} else {
			done = false;
			resultProgressMessage = 31;
		}

		mService.sendProgressMessage(progressReceiver, resultProgressMessage, 100, 100, guide);
		return done;
	}

	/**
	 * Maps an exception to a progress code: 8 when an IO exception carries the exact no-space
	 * message, or when a response exists and free storage is below three times its content length;
	 * otherwise defaultErrorMsg. Example: a 100 MB response with 250 MB free yields 8, with 400 MB
	 * free the default.
	 */
	private int getErrorMessage(BinaryResponse resp, int defaultErrorMsg, Exception e) {
		int ret = defaultErrorMsg;

		boolean isIoException = e instanceof IOException || e instanceof SQLiteDiskIOException;
		if (isIoException && "No space left on device".equals(e.getMessage())) {
			ret = 8;
		} else if (isIoException && resp != null) {
			long free = StorageHelper.freeBytesOnStorage(mService.getApplicationContext());
			// The 3L multiplier makes the product a long, so a large content length cannot
			// overflow it.
			if (free < resp.getContentLength() * 3L) {
				ret = 8;
			}
		}

		return ret;
	}

	/**
	 * A DatabaseManagerException from connecting propagates into the calling step's catch block
	 * and becomes that step's failure code.
	 */
	private DatabaseManager getDatabaseManager() throws DatabaseManagerException {
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.connectedInstance(mService.getApplicationContext(), null);
		}

		return mDatabaseManager;
	}
}
