/*
 * Starts and binds a service through the activity's application context and tracks the binding
 * state. doBindService starts the service first, so it keeps running after unbinding. It then
 * binds and reports the binder to the callback once the connection arrives. The isServiceBound
 * flag makes repeated bind or unbind calls do nothing until the state flips.
 */
package com.garsavex.services;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceBindHelper<ServiceClass extends Service, LocalBinder extends IBinder>
{
	public interface ServiceConnectedCallback<LocalBinder>
	{
		void onConnected(LocalBinder binder);
		void onDisconnect(LocalBinder binder);
	}

	/**
	 * Set as soon as binding is requested, before onServiceConnected has delivered a binder.
	 */
	private boolean isServiceBound = false;
	private LocalBinder localBinder = null;
	private Activity boundActivity = null;
	private Class<ServiceClass> serviceClass = null;
	private ServiceConnectedCallback<LocalBinder> callback = null;

	/**
	 * The cast assumes the service's onBind returns an IBinder of the LocalBinder type; a
	 * different type fails with a ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			localBinder = (LocalBinder) service;

			if(callback != null)
			{
				callback.onConnected(localBinder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			localBinder = null;

			if(callback != null)
			{
				callback.onDisconnect(localBinder);
			}
		}
	};

	public ServiceBindHelper(final Class<ServiceClass> serviceClass, final Activity boundActivity, ServiceConnectedCallback<LocalBinder> callback)
	{
		this.serviceClass = serviceClass;
		this.boundActivity = boundActivity;
		this.callback = callback;
	}

	public void doBindService()
	{
		if(!isServiceBound)
		{
			final Intent serviceIntent = new Intent(boundActivity, serviceClass);
			// Starting the service before binding means unbinding later does not destroy it.
			boundActivity.getApplicationContext().startService(serviceIntent);
			// Uses the application context so the binding is not tied to the activity instance.
			boundActivity.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			isServiceBound = true;
		}
	}

	public void doUnbindService()
	{
		if(isServiceBound)
		{
			try
			{
				// Unbinding failures are only logged, and the state is reset afterwards anyway.
				boundActivity.getApplicationContext().unbindService(serviceConnection);
			}
			catch (Exception ex)
			{
				Log.e("garsavex", "Unbinding service failed: ", ex);
			}

			isServiceBound = false;
			localBinder = null;
		}
	}

	public boolean isServiceBound()
	{
		return isServiceBound;
	}
}
