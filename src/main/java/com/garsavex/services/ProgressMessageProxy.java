package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stands in for the progress receiver, which may change or be absent while work runs. Each message
 * is passed on to the receiver of the moment through the service, which also keeps its
 * notification up to date.
 */
public class ProgressMessageProxy extends Handler
{
	private final AbstractService mService;
	private volatile Handler mProgressReceiver;

	public ProgressMessageProxy(AbstractService service, Looper looper, Handler progressReceiver)
	{
		super(looper);
		mService = service;
		mProgressReceiver = progressReceiver;
	}

	@Override
	public void handleMessage(Message msg)
	{
		mService.sendProgressMessage(mProgressReceiver, msg.what, msg.arg1, msg.arg2, msg.obj);
	}

	public void setProgressReceiver(Handler progressReceiver)
	{
		mProgressReceiver = progressReceiver;
	}

	public Handler getProgressReceiver()
	{
		return mProgressReceiver;
	}
}
