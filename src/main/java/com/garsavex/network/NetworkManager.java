/*
 * Routes each request, process-wide, to the HTTP handler or the offline handler according to a
 * shared status. The status starts from the value saved in preferences and changes through
 * toggleStatus, setSyncStatus and connectivity checks. Each change is pushed to the registered
 * listeners. Requests run on a fixed thread pool sized from a resource: execute blocks by polling
 * until a pool thread finishes, while executeAsync returns a connection id at once. The HTTP
 * handler is rebuilt whenever the timeout divider changes, so the new timeouts take effect.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.network.offline.FileSystemStore;
import com.garsavex.network.offline.OfflineRequestHandler;
import com.garsavex.network.offline.OfflineSerializable;
import com.garsavex.network.offline.SerializationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager implements NetworkManagerInterface {

	
	private final ConnectivityManager mConnectivityManager;
	private RequestHandler mHttpRequestHandler;
	private final RequestHandler mOfflineRequestHandler;
	private final ExecutorService mThreadPool;
	private Status mStatus = null;
	private static Context mContext;
	private ArrayList<NetworkStatusListener> mStatusListeners = new  ArrayList<NetworkStatusListener>();
	private static NetworkManager instance = null;
	private static IdSequencer connectionIdSeq = new IdSequencer();
	private final SerializationStore mSerializationStore;
	private static int mTimeoutDivider = 1;
	
	/**
	 * Created on the first call with the application context, so the context passed in by the
	 * caller is not kept.
	 */
	public static NetworkManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkManager(context.getApplicationContext());
		}
		
		
		return instance;
	}
	
	private NetworkManager(Context context) {
		mContext = context;
		// Reads the saved status before the handlers exist, so routing already has a status for
		// the first request.
		getStatus(context);
		mHttpRequestHandler = new HttpRequestHandler(context, this);
		mSerializationStore = new FileSystemStore(context);
		mOfflineRequestHandler = new OfflineRequestHandler(mSerializationStore);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mThreadPool = Executors.newFixedThreadPool(context.getResources().getInteger(R.integer.network_threadpool_size));
	}
	
	@Override
	public <T extends Response> T execute(Request<T> request) {
		SynchronousRequest<T> syncRequest = new SynchronousRequest<T>(request);
		mThreadPool.submit(syncRequest);
		// Blocks the caller and polls the volatile done flag every 10 ms. Interrupts are
		// swallowed, so the wait ends only when the pool thread finishes, whether it succeeds or
		// not.
		while (!syncRequest.done) {
			try {
				Thread.sleep(10);					
			} catch (InterruptedException e) {
				// silently ignore
			}
		}
		return syncRequest.response;
	}
	
	@Override
	public <T extends Response> int executeAsync(final Request<T> request, final ConnectionListener<T> listener) {
		// The id is assigned before the task is submitted, so the value returned is the id the
		// running request carries.
		request.setConnectionId(connectionIdSeq.next());
		mThreadPool.submit(new Callable<T>() {
			@Override
			public T call() {
				T response = null;
				try {
					response = execute(request, listener);
				} catch (Exception e) {
					Log.e(LOG_TAG, "unhandelable exception", e);
				}
				return response;
			}
		});
		
		return request.getConnectionId();
	}

	@Override
	public <T extends Response> void cancel(Request<T> request) {
		request.cancel();
	}
	
	@Override
	protected void finalize() throws Throwable {
		mThreadPool.shutdown();
		super.finalize();
	}
	
	private final class SynchronousRequest<T extends Response> implements Runnable {
		private final Request<T> request;
		private volatile T response = null;
		/**
		 * Volatile, so the thread polling in execute sees the pool thread's writes. done is set in
		 * finally, so a request that throws still ends the wait, with a null response.
		 */
		private volatile boolean done = false;
		
		public SynchronousRequest(Request<T> request) {
			this.request = request;
		}

        @Override
        public void run() {
            try {
                response = execute(request, null);
            } finally {
                done = true;
            }
        }
	}
	
	/**
	 * Executes the request over the remote interface, or over the offline
	 * handler when offline or when the network is unavailable and the
	 * request is offline serializable.
	 */
	private <T extends Response> T execute(Request<T> request, ConnectionListener<T> listener) {
		T res = null;
		
		// Offline-capable requests, and any request while the network is marked unavailable, first
		// re-check connectivity. That check may move the status between ONLINE and
		// NETWORK_UNAVAILABLE before routing.
		if ((request instanceof OfflineSerializable)
				||(mStatus == Status.NETWORK_UNAVAILABLE)) {
			// use this request to check for availability
			isActiveNetworkConnected();
		}
		
		// OFFLINE always uses the offline handler. NETWORK_UNAVAILABLE uses it only for
		// offline-capable requests and tries HTTP for the rest. ONLINE and SYNC go over HTTP.
		switch (mStatus) {
			case OFFLINE:
				res = mOfflineRequestHandler.execute(request, listener, 0);
				break;
			case NETWORK_UNAVAILABLE: 
				if (request instanceof OfflineSerializable) {
					res = mOfflineRequestHandler.execute(request, listener, 32);
				} else {
					res = mHttpRequestHandler.execute(request, listener, 0);
				};
				break;
			default:
				res = mHttpRequestHandler.execute(request, listener, 0);
		};
		
		// A missing or failed response triggers a connectivity check, so a dropped network is
		// noticed after the first request that fails.
		if ((res == null) || (res.requestFailed())) {
			// check connection status
			isActiveNetworkConnected();
		}
		
		return res;
	}

	@Override
	public void clearSession() {
		mHttpRequestHandler.clearSession();
		mOfflineRequestHandler.clearSession();
	}

	@Override
	public Status getStatus(Context context) {
		// Preferences are read only while the status is null, with ONLINE when nothing is saved.
		// Later calls return the in-memory status, even with a null context.
		if ((mStatus == null) && (context != null)) {
			// get last status from preferences store
	        SharedPreferences preferences = context.getSharedPreferences(NetworkManager.class.getName(), Context.MODE_PRIVATE);
			mStatus = Status.valueOf(preferences.getString("NETWORK_STATUS", Status.ONLINE.name()));
			notifyStatusListeners();
		}
		return mStatus;
	}
	
	@Override
	public Status toggleStatus(Context context) {
		// OFFLINE turns ONLINE and is then re-checked, so with no connection the stored and
		// returned status is NETWORK_UNAVAILABLE. Every other status, SYNC included, turns
		// OFFLINE.
		switch (getStatus(context)) {
		case OFFLINE:
			mStatus = Status.ONLINE;
			isActiveNetworkConnected();
			break;
		default:
			mStatus = Status.OFFLINE;
			break;
		}
		
		// store status in preferences
		SharedPreferences preferences = context.getSharedPreferences(NetworkManager.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("NETWORK_STATUS", mStatus.name());
        editor.commit();
        
        FlurryHelper.logNetworkStatusChange(mContext, mStatus);
        
        // Going from OFFLINE to no connection notifies listeners twice: once inside the
        // connectivity check and once here with the same final status.
        notifyStatusListeners();
		return mStatus;
	}
	
	@Override
	public SerializationStore getSerializationStore() {
		return mSerializationStore;
	}

	@Override
	public void setSyncStatus(boolean status) {
		// Ignored while OFFLINE. Otherwise it replaces any status, NETWORK_UNAVAILABLE included,
		// with SYNC or ONLINE.
		if (mStatus != Status.OFFLINE) {
			mStatus = status ? Status.SYNC : Status.ONLINE;
			notifyStatusListeners();
		}
	}

	@Override
	public void addStatusListener(NetworkStatusListener listener) {
		synchronized (mStatusListeners) {
			// A listener already present by equals is not added again, so it is notified once per
			// change.
			if (!mStatusListeners.contains(listener)) {
				mStatusListeners.add(listener);
			}
		}
	}

	@Override
	public boolean isActiveNetworkConnected() {
		boolean result = true;
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// CONNECTING counts as connected. A lost connection moves any status except OFFLINE to
		// NETWORK_UNAVAILABLE. A restored connection moves NETWORK_UNAVAILABLE back to ONLINE, not
		// SYNC. OFFLINE is never changed here.
		if ((networkInfo == null) 
				|| ((networkInfo.getState() != NetworkInfo.State.CONNECTED)
					   && (networkInfo.getState() != NetworkInfo.State.CONNECTING))) {
			
			result = false;
			
			if ((mStatus != Status.OFFLINE) && (mStatus != Status.NETWORK_UNAVAILABLE)) {
				mStatus = Status.NETWORK_UNAVAILABLE;
				notifyStatusListeners();
			}
			
		} else {
			if (mStatus == Status.NETWORK_UNAVAILABLE) {
				mStatus = Status.ONLINE;
				notifyStatusListeners();
			}
		}
		
		return result;
	}
	
    /**
     * Returns true if we have a WiFi data connection
     */
    public boolean isWifiConnected(){
    	boolean result = false;
    	
    	if (mConnectivityManager != null){
            NetworkInfo network = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            if (network != null) {
                result = network.isConnected(); 
            }
        }
    	
    	return result;
    }
	

	/**
	 * notify all listeners on status change
	 */
	private void notifyStatusListeners() {
		
		ArrayList<NetworkStatusListener> listeners;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners from inside its callback.
		synchronized (mStatusListeners) {
			// be sure that null is not contained in the list
			mStatusListeners.removeAll(Collections.singleton(null));
			listeners = new ArrayList<NetworkStatusListener>(mStatusListeners);
		}
		
		// if list is not empty, go-ahead and notify all listeners
		if (!listeners.isEmpty()) {
			for (NetworkStatusListener listener : listeners) {
				listener.onStatusChanged(mStatus);
			}
		}

	}
	
	public int getTimeoutDivider() {
		return mTimeoutDivider;
	}
	
	/**
	 * The divider is static and must be nonzero. Rebuilding the handler applies the divided
	 * timeouts, but the new handler starts with an empty cookie store, which drops the current
	 * session.
	 */
	public void setTimeoutDivider(int divider) {
		mTimeoutDivider = divider;
		mHttpRequestHandler = new HttpRequestHandler(mContext, this);
	}

	@Override
	public void removeStatusListener(NetworkStatusListener listener) {
		synchronized (mStatusListeners) {
			mStatusListeners.remove(listener);
		}
	}
}
