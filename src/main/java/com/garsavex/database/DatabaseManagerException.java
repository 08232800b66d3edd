/*
 * Checked exception for the database layer that logs its reason, and its cause when given, under
 * the shared tag at construction.
 */
package com.garsavex.database;

import android.util.Log;

public class DatabaseManagerException extends Exception {
	private static final long serialVersionUID = 193194031016207175L;

	public DatabaseManagerException(String reason, Throwable cause) {
		super(reason, cause);
		Log.e(DatabaseManagerInterface.LOG_TAG, reason, cause);
	}

	public DatabaseManagerException(String reason) {
		super(reason);
		Log.e(DatabaseManagerInterface.LOG_TAG, reason);
	}
}
