package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler of an AbstractService; it runs on the service's background thread.
 */
public abstract class AbstractServiceHandler extends Handler
{
	public AbstractServiceHandler(Looper looper)
	{
		super(looper);
	}

	@Override
	public abstract void handleMessage(Message msg);
}
