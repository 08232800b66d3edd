/*
 * Replays stored network requests from a SerializationStore on the service's handler thread. A
 * store reaches LocalBinder.startSync directly or through the start intent, and the binder posts
 * it with an accepted-flags mask. ServiceHandler drains the matching requests and sends each
 * through the NetworkManager, logging in again for session requests. Failed requests are written
 * back with a raised retry count. When handling ends, mIsSyncing and the network sync status are
 * cleared and the service stops itself.
 */
package com.garsavex.services.sync;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.activities.LoginActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.LoginRequest;
import com.garsavex.network.api.XMLResponse;
import com.garsavex.network.offline.SerializationStore;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.AbstractService;
import com.garsavex.services.AbstractServiceHandler;

import java.io.IOException;

public class SynchronizationService extends AbstractService {

	public static final String MESSAGE_KEY_SERIALIZATION_STORE = "SerializationStore";

	/**
	 * Failed requests are written back only while their retry count is below this, so with 1 a
	 * request gets one more try after its first failure and is then dropped.
	 */
	private static final int SERIALIZATION_RETRY_LIMIT = 1;

	private final LocalBinder mBinder = new LocalBinder();
	private boolean mIsSyncing = false;
	private NetworkManagerInterface mNetworkManager = null;

	@Override
	public void onCreate() {
		super.onCreate();

		this.mNetworkManager = NetworkManager
				.getInstance(this.getApplicationContext());
	}

	@Override
	protected AbstractServiceHandler createServiceHandler(Looper serviceLooper) {
		return new ServiceHandler(serviceLooper);
	}

	@Override
	public AbstractLocalBinder onBind(Intent intent) {
		return this.mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("garsavex", "Starting SynchronizationService #" + startId + ": "
				+ (intent != null ? intent.getExtras() : null));

		if (intent != null) {
			final SerializationStore store = (SerializationStore) intent
					.getSerializableExtra(MESSAGE_KEY_SERIALIZATION_STORE);

			// Synchronize start in service handler thread
			if (store != null) {
				this.mBinder.startSync(store);
			}
		}

		// Android delivers the same intent again if the process is killed before the service
		// stops, so the store extra is resent.
		return Service.START_REDELIVER_INTENT;
	}

	private final class ServiceHandler extends AbstractServiceHandler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Log.d("garsavex", "synchronization starts..");
				SynchronizationService.this.mNetworkManager.setSyncStatus(true);

				// LocalBinder.startSync fills msg.obj with the store and msg.arg1 with the
				// accepted-flags mask.
				final SerializationStore store = (SerializationStore) msg.obj;
				final SerializationStore.ReadAndRemoveIterator<Request> iterator = store
						.readAndRemoveIterator(Request.class, msg.arg1);

				SerializationStore.DeserializedData<Request> deserializedRequest;

				// Each request is removed from the store as it is read. It survives only if it is
				// written back, either unchanged when the device goes offline or by reserialize
				// after a failure.
				while ((deserializedRequest = iterator
						.readNextAndRemove()) != null) {
					if (SynchronizationService.this.mNetworkManager
							.getStatus(SynchronizationService.this) == NetworkManagerInterface.Status.OFFLINE) {
						// Stored back as it was: going offline is no failed try.
						store.serialize(deserializedRequest.object, deserializedRequest.flags);
						// Ends the whole run, and requests not yet read stay in the store for a
						// later sync.
						break;
					}

					if (deserializedRequest.object instanceof APIRequest) {
						((APIRequest) deserializedRequest.object)
								.setContext(SynchronizationService.this
										.getApplicationContext());
					}

					boolean success = true;
					Response response;

					// Requests flagged with 0x10 have to be sent within a valid session
					if ((deserializedRequest.flags & 0x10) != 0) {
						response = this
								.sendRequestInSession(deserializedRequest);
					} else {
						response = SynchronizationService.this.mNetworkManager
								.execute(deserializedRequest.object);
					}

					success = this.checkSuccess(response);
					if (!success) {
						this.reserialize(store, deserializedRequest);
					}
				}

				Log.d("garsavex", "synchronization done..");
			} catch (final Exception e) {
				Log.e("garsavex", "synchronization failed..", e);
			} finally {
				// Runs after success, failure and an offline exit alike, so both flags are reset
				// and the service stops after every handled message.
				SynchronizationService.this.mNetworkManager.setSyncStatus(false);
				SynchronizationService.this.mIsSyncing = false;
				SynchronizationService.this.stopSelf();
			}
		}

		/**
		 * Sends the request once, and logs in and resends only when an XMLResponse reports an
		 * expired session. Credentials come from UserData, or from the login preferences when
		 * there is none. It returns null when both are missing or empty. If the login fails, the
		 * first failed response is returned and the caller reserializes it.
		 */
		private Response sendRequestInSession(
				final SerializationStore.DeserializedData<Request> request) {
			Response response = SynchronizationService.this.mNetworkManager
					.execute(request.object);

			if (!this.checkSuccess(response)
					&& response instanceof XMLResponse) {
				/* Session might have expired, relogin */
				if (((XMLResponse) response).isExpired()) {
					final UserData userData = DataController.getInstance().getUserData();

					String username;
					String password;

					if (userData == null) {
						final SharedPreferences prefs = SynchronizationService.this.getSharedPreferences(
								LoginActivity.class.getName(), 0);
						
						username = prefs.getString("USERNAME", "");
						password = prefs.getString("PASSWORD", "");
						
						if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
							return null;
						}
					} else {
						username = userData.getName();
						password = userData.getPassword();
					}
					
					// Check again, because a corrupted UserData object could have been stored
					if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
						final LoginRequest loginRequest = new LoginRequest(
								SynchronizationService.this
										.getApplicationContext(),
								ActivityHelper
										.getLanguage(SynchronizationService.this
												.getResources()),
								username, password, true);
	
						if (this.checkSuccess(SynchronizationService.this.mNetworkManager
								.execute(loginRequest))) {
							response = SynchronizationService.this.mNetworkManager
									.execute(request.object);
						}
					}
				}
			}

			return response;
		}

		/**
		 * A null or failed response counts as failure, and any other non-XML response counts as
		 * success. An XMLResponse also needs isStatusOK.
		 */
		private boolean checkSuccess(final Response response) {
			boolean success = true;

			if (response == null || response.requestFailed()) {
				success = false;
			} else if (response instanceof XMLResponse) {
				success = ((XMLResponse) response).isStatusOK();
			}

			return success;
		}

		private void reserialize(final SerializationStore store,
				final SerializationStore.DeserializedData<Request> request) {
			// The lower four bits of the flags hold the retry count
			final int retries = request.flags & 0xf;

			// Example: a request with flags 0x10 and no retries fails, so retries is 0 and flags
			// become 0x11 before it is stored again. On a second failure retries is 1, which is
			// not below the limit, so it is only logged.
			if (retries < SERIALIZATION_RETRY_LIMIT) {
				try {
					request.flags |= ((retries + 1) & 0xf);
					store.serialize(request.object, request.flags);
				} catch (final IOException e) {
					Log.e("garsavex", "re-serialization of request failed", e);
				}
			} else {
				Log.d("garsavex",
						"request has reached it maximum of retries:"
								+ request.object.getClass());
			}
		}
	}

	public final class LocalBinder extends AbstractLocalBinder {

		public void startSync(final SerializationStore store) {
			// Passes Integer.MAX_VALUE as the accepted flags, where startAutoSync passes 32.
			this.startSync(store, Integer.MAX_VALUE);
		}
		
		/**
		 * Starts auto sync. Auto sync does not include requests from sessions.
		 */
		public void startAutoSync(final SerializationStore store) {
			this.startSync(store, 32);
		}

		public void startSync(final SerializationStore store,
				final int acceptedFlags) {
			// Nothing is posted and mIsSyncing is left unchanged when the store has no data for
			// these flags.
			if (store.hasSerializedData(acceptedFlags)) {
				SynchronizationService.this.mIsSyncing = true;

				final Message msg = SynchronizationService.this
						.getServiceHandler().obtainMessage();
				msg.obj = store;
				msg.arg1 = acceptedFlags;
				SynchronizationService.this.getServiceHandler()
						.sendMessage(msg);
			}
		}

		public boolean isSyncing() {
			return SynchronizationService.this.mIsSyncing;
		}
	}
}
