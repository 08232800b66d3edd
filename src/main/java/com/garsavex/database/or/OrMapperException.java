/*
 * Checked exception that logs its message and cause under OrMapper.LOG_TAG at construction, so
 * wrapping it in OrMapperError logs the failure twice.
 */
package com.garsavex.database.or;

import android.util.Log;

/** Exception class that logs through {@link android.util.Log}
 */
public class OrMapperException extends Exception
{
	private static final long serialVersionUID = -4796777977740828607L;
	
	public
	OrMapperException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		Log.e(OrMapper.LOG_TAG, detailMessage, throwable);
	}

	public
	OrMapperException(String detailMessage)
	{
		super(detailMessage);
		Log.e(OrMapper.LOG_TAG, detailMessage);
	}
}
