/*
 * Unchecked error that writes its message, and its cause when given, to the Android log under
 * OrMapper.LOG_TAG as soon as it is constructed.
 */
package com.garsavex.database.or;

import android.util.Log;

/** Error class that logs through {@link android.util.Log}
 */
public class OrMapperError extends Error
{
	 private static final long serialVersionUID = -862227278294664168L;
	
	 public
	 OrMapperError(String detailMessage, Throwable throwable)
	 {
		 super(detailMessage, throwable);
		 Log.e(OrMapper.LOG_TAG, detailMessage, throwable);
	 }

	 public
	 OrMapperError(String detailMessage)
	 {
		 super(detailMessage);
		 Log.e(OrMapper.LOG_TAG, detailMessage);
	 }
}
