/*
 * Forwards download calls to the service binder, or queues them as Runnables while no binder is
 * held. On connecting it sets the progress receiver before running the queue. After onDisconnect
 * the binder is null again, so later calls wait in the queue until the next onConnected.
 */
package com.garsavex.services.download;

import android.os.Handler;
import android.util.Log;

import com.garsavex.models.Guide;
import com.garsavex.services.ServiceBindHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls made before the service is connected are kept and sent, in order, once it is.
 */
public class DownloadServiceConnection implements
		ServiceBindHelper.ServiceConnectedCallback<DownloadService.LocalBinder> {

	private DownloadService.LocalBinder mBinder = null;
	private Handler mProgressHandler = null;
	private List<Runnable> mPendingCalls = new ArrayList<Runnable>();

	public DownloadServiceConnection(Handler progressHandler) {
		this.mProgressHandler = progressHandler;
	}

	@Override
	public void onConnected(DownloadService.LocalBinder binder) {
		Log.d("garsavex", "Download service connected");

		this.mBinder = binder;
		// Set before the queued calls run, so the receiver is in place before the first queued
		// download starts.
		this.mBinder.setProgressReceiver(this.mProgressHandler);

		for (Runnable call : this.mPendingCalls) {
			call.run();
		}
		// Cleared after the loop so each queued call runs once; a later onConnected does not
		// repeat it.
		this.mPendingCalls.clear();
	}

	@Override
	public void onDisconnect(DownloadService.LocalBinder binder) {
		Log.d("garsavex", "Download service disconnected");

		this.mBinder = null;
	}

	public void addGuide(final Guide guide, final Mode mode) {
		if (this.mBinder != null) {
			this.mBinder.startDownloadAndImport(guide, mode);
		} else {
			this.mPendingCalls.add(new Runnable() {
				@Override
				public void run() {
					// Reads mBinder when it runs, not when it is queued, so it uses the binder
					// stored by onConnected.
					mBinder.startDownloadAndImport(guide, mode);
				}
			});
		}
	}

	public void cancelRequest() {
		if (this.mBinder != null) {
			this.mBinder.cancelRequest();
		} else {
			this.mPendingCalls.add(new Runnable() {
				@Override
				public void run() {
					mBinder.cancelRequest();
				}
			});
		}
	}
}
