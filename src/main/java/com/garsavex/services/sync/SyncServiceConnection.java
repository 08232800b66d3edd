/*
 * Forwards sync requests to a bound SynchronizationService through its LocalBinder, and holds them
 * while no binder is connected. Normal sync and auto sync each keep one pending store. onConnected
 * replays and clears both, so requests made before binding still run once.
 */
package com.garsavex.services.sync;

import android.util.Log;

import com.garsavex.network.offline.SerializationStore;
import com.garsavex.services.ServiceBindHelper;

public class SyncServiceConnection implements
		ServiceBindHelper.ServiceConnectedCallback<SynchronizationService.LocalBinder> {

	private SynchronizationService.LocalBinder mBinder = null;
	private SerializationStore mStore = null;
	private SerializationStore mAutoSyncStore = null;

	@Override
	public void onConnected(SynchronizationService.LocalBinder binder) {
		Log.d("garsavex", "Synchronization serivce connected");

		this.mBinder = binder;

		if (this.mStore != null) {
			this.startSync(this.mStore);
			this.mStore = null;
		}
		
		if (this.mAutoSyncStore != null) {
			this.startAutoSync(this.mAutoSyncStore);
			this.mAutoSyncStore = null;
		}
	}

	@Override
	public void onDisconnect(SynchronizationService.LocalBinder binder) {
		Log.d("garsavex", "Synchronization serivce disconnected");

		this.mBinder = null;
	}

	public void startSync(final SerializationStore store) {
		if (this.mBinder != null) {
			this.mBinder.startSync(store);
		} else {
			// Only one store waits per kind, so a second call before connection replaces the
			// first.
			this.mStore = store;
		}
	}
	
	public void startAutoSync(final SerializationStore store) {
		if (this.mBinder != null) {
			this.mBinder.startAutoSync(store);
		} else {
			this.mAutoSyncStore = store;
		}
	}

	/**
	 * Reports false whenever no binder is connected.
	 */
	public boolean isSyncing() {
		if (this.mBinder != null) {
			return this.mBinder.isSyncing();
		} else {
			return false;
		}
	}
}
