package com.garsavex.network;

import android.content.Context;

import com.garsavex.network.offline.SerializationStore;

public interface NetworkManagerInterface {
		
	/**
	 * OFFLINE is set by toggling and persisted. NETWORK_UNAVAILABLE is derived from connectivity,
	 * and SYNC is applied only when not OFFLINE.
	 */
	public static enum Status {ONLINE, OFFLINE, SYNC, NETWORK_UNAVAILABLE };
	
	/**
	 * Log tag shared by the manager and the request handlers.
	 */
	public final static String LOG_TAG = "garsavex";

	/**
	 * execute Request
	 */
	<T extends Response> T execute(Request<T> request);

	/**
	 * execute Request asynchronously
	 * 
	 * @return connection id of the request
	 */
	@SuppressWarnings("rawtypes")
	<T extends Response> int executeAsync(Request<T> request, ConnectionListener<T> listener);

	/**
	 * cancel Request
	 */
	<T extends Response> void cancel(Request<T> request);

	/**
	 * convenience method to reset Session
	 * 
	 */
	void clearSession();
	
	/**
	 * returns true if the active network is connected or connecting
	 */
	boolean isActiveNetworkConnected();

	/**
	 * returns the current status of NetworkManager
	 */
	Status getStatus(Context context);
	
	/**
	 * toggles the network status: offline becomes online,
	 * any other status becomes offline
	 *
	 * @return resulting status
	 */
	Status toggleStatus(Context context);
	
	/**
	 * set status for synchronizing with remote server
	 */
	void setSyncStatus(boolean status);
	
	/**
	 * Store backing the offline request handler.
	 */
	SerializationStore getSerializationStore();
	
	/**
	 * adds a status listener which is notified on status change
	 */
	void addStatusListener(NetworkStatusListener listener);
	
	/**
	 * removes a previously set listener
	 */
	void removeStatusListener(NetworkStatusListener listener);
}
