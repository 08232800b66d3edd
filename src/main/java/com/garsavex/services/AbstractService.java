/*
 * Base class for background services that do their work on a dedicated looper thread. onCreate
 * gets the notification manager, starts a background-priority HandlerThread named after the
 * concrete class, and lets the subclass build its handler on that looper. onDestroy stops the
 * looper and cancels all of the app's notifications. Subclasses supply the binder and handler and
 * use the helpers to show notifications and post progress messages.
 */
package com.garsavex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public abstract class AbstractService extends Service
{
	protected NotificationManager mNotificationMgr = null;
	/**
	 * Volatile because the service handler's own thread may read these fields as well as the main
	 * thread.
	 */
	private volatile Looper mServiceLooper = null;
	private volatile AbstractServiceHandler mServiceHandler = null;

	protected volatile boolean mNotificationBar = true;

	@Override
	public abstract AbstractLocalBinder onBind(Intent intent);

	/**
	 * Called once in onCreate with the worker thread's looper, so the handler's messages are
	 * processed off the main thread.
	 */
	protected abstract AbstractServiceHandler createServiceHandler(Looper looper);

	@Override
	public void onCreate()
	{
		mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		HandlerThread thread = new HandlerThread(this.getClass().getName(),
												 Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = createServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy()
	{
		if (mServiceLooper != null)
		{
			// Quitting discards pending messages and ends the worker thread.
			mServiceLooper.quit();
		}

		if (mNotificationMgr != null)
		{
			// cancelAll removes every notification this app has posted, not only the ones this
			// service showed.
			mNotificationMgr.cancelAll();
		}
	}

	protected void showNotification(int id, Notification notification)
	{
		if (mNotificationMgr != null)
		{
			mNotificationMgr.notify(id, notification);
		}
	}

	protected void hideNotification(int id)
	{
		if (mNotificationMgr != null)
		{
			mNotificationMgr.cancel(id);
		}
	}

	protected AbstractServiceHandler getServiceHandler()
	{
		return mServiceHandler;
	}

	/**
	 * A null handler is ignored. arg2 is set only for a positive total, so a total of 0 or less
	 * leaves it at the pooled message's default of 0.
	 */
	protected void sendProgressMessage(Handler handler, int what, int progress, int total, Object data)
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			message.what = what;
			message.arg1 = progress;

			if (total > 0)
			{
				message.arg2 = total;
			}

			message.obj = data;

			handler.sendMessage(message);
		}
	}

	public boolean isNotificationBar()
	{
		return mNotificationBar;
	}

	public void setNotificationBar(boolean mNotificationBar)
	{
		this.mNotificationBar = mNotificationBar;
	}
}
