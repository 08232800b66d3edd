package com.garsavex.database.or;

import android.database.sqlite.SQLiteDatabase;

/** An OrMapper provides access to the object relational data base interface
 */
public
interface OrMapper
{
	/** The log tag under which to log */
	static final String LOG_TAG = "garsavex-ORM";	
	
	/**
	 * Closing the mapper need not close the database; OrMapperImpl closes it only when configured
	 * to.
	 */
	void close();
	
	void setSQLTraceEnabled( boolean enable );
	
	boolean isSQLTraceEnabled();
	
	boolean isConnected();

	SQLiteDatabase getDatabase();
	
	<T> ResultSet <T> getResultSet(Class<T> clazz) throws OrMapperException;

	<T> ResultSourceFactory<T> getResultSourceFactory(Class<T> clazz);

	<T> void update(T modelObject, String[] fields)
		throws OrMapperException;

	<T> void insert(T modelObject)
		throws OrMapperException;
	
	String getString(int resourceId);
}
