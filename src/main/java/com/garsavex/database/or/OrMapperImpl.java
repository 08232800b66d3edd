/*
 * Creates ResultSet instances for model classes and writes model objects through them.
 * getResultSet reads a class's DatabaseResultSource annotation and takes the (OrMapper, Class)
 * constructor of the result set type it names. It builds the result set reflectively and checks
 * its annotations when no model is found in cachedModelReflations. The database and
 * ResultSourceFactory are transient and set from outside; getDatabase and getResultSourceFactory
 * call OrBinder.reconnect with the stored token when they are missing. update and insert turn
 * getter values into strings in a ContentValues and pass it to a result set.
 */
package com.garsavex.database.or;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.or.annotations.DatabaseResultSource;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/** An implementation of an OrMapper
 */
public class OrMapperImpl
	implements OrMapper, Serializable
{
	// Serial constants
	private static final long serialVersionUID = -4128133404021212164L;
	
	// Transient state members
	private transient SQLiteDatabase mDatabase = null;
	/**
	 * Not serialized, like mDatabase, and null until setResultSourceFactory is called. update and
	 * insert read it directly without trying to reconnect.
	 */
	private transient ResultSourceFactory mResultSourceFactory = null;
	
	// Simple state members
	private boolean mSQLTraceEnabled = false;

	// Complex state members
	private OrBinder mOrBinder = null;

	// Reconnection instructions
	private Serializable mReconnectToken = null;

	/**
	 * close shuts the open database only when this is true.
	 */
	private boolean closeSqliteDatabaseOnEnd = false;
	
	/**
	 * Holds a weakly held ReflectedModel per model class name. An entry whose model has been
	 * collected reads as null and is handled as a miss in getResultSet.
	 */
	private
	HashMap<String, WeakReference<ReflectedModel>> cachedModelReflations =
		new HashMap<String, WeakReference<ReflectedModel>>();

	/**
	 * Both arguments are serializable, so a deserialized mapper can still ask the binder to
	 * reconnect with the same token.
	 */
	public OrMapperImpl(
		OrBinder reconnector, Serializable reconnectToken)
	{
		mOrBinder = reconnector;
		mReconnectToken = reconnectToken;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T>
	ResultSet <T>
	getResultSet(Class<T> modelClass)
		throws OrMapperException
	{
		// Create the result set
		ReflectedModel rModel = null;
		WeakReference<ReflectedModel> cachedReflectedModel =
			cachedModelReflations.get(modelClass.getName());
		if (cachedReflectedModel != null)
			rModel = cachedReflectedModel.get();
		
	    try {
	    	Constructor constructor;
	    	boolean checkAnnotations = false;
			if (rModel == null) {
				// If the class has no DatabaseResultSource annotation, meta is null. The
				// NullPointerException from meta.type() is caught below and rethrown as
				// OrMapperException.
				DatabaseResultSource meta =
					(DatabaseResultSource)modelClass.
						getAnnotation(DatabaseResultSource.class);
				// The result set type needs a public constructor taking (OrMapper, Class);
				// otherwise the NoSuchMethodException is wrapped the same way.
				constructor = meta.type().getConstructor(
					OrMapper.class, Class.class);			
				rModel = new ReflectedModel(meta, constructor);
				
				// Annotations are checked only for a freshly reflected model, not for one found in
				// the map.
				checkAnnotations = true;
			}
			else
				constructor = rModel.getConstructor();
			
				
			ResultSet<T> newRs =
				(ResultSet<T>)constructor.newInstance(this, modelClass);

			// Check once
			if (checkAnnotations)
				newRs.checkAnnotations();
			
			return newRs;
	    }
	    catch (Exception e) {
    		throw new OrMapperException(
				"Cannot create ResultSet for " + modelClass.getName(), e);
	    }
	}
	
	/**
	 * Automatically binds the object relational mapper to the underlying data
	 * base, if that is necessary.
	 */
    @Override
    public SQLiteDatabase getDatabase() {
	    // Without a binder, the stored database is returned as it is, possibly null. With a
	    // binder, reconnect runs when the database is null or closed, and mDatabase is returned as
	    // it stands afterwards.
	    if (mOrBinder != null &&
	    	(mDatabase == null || !mDatabase.isOpen()))
	    	mOrBinder.reconnect(this, mReconnectToken);
		return mDatabase;
	}

    @SuppressWarnings("unchecked")
    @Override
    public <T>
    ResultSourceFactory<T>
    getResultSourceFactory(Class <T> clazz)
    {
	    // Only a null factory triggers a reconnect; there is no open check here.
	    if (mOrBinder != null &&
	        mResultSourceFactory == null)
	    	mOrBinder.reconnect(this, mReconnectToken);
	    return mResultSourceFactory;
    }
    
	@Override
	public String getString(int resourceId)
	{
		return mOrBinder != null ? mOrBinder.getString(resourceId) : null;
	}

	@Override
	public boolean isSQLTraceEnabled() {
		return mSQLTraceEnabled;
	}

	@Override
	public void setSQLTraceEnabled(boolean mSQLTraceEnabled) {
		this.mSQLTraceEnabled = mSQLTraceEnabled;
	}

	@Override
    public boolean isConnected() {
		// Goes through getDatabase, so asking may itself trigger a reconnect.
		SQLiteDatabase database = getDatabase();
		return database != null && database.isOpen();
	}

	@Override
	public void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			if(closeSqliteDatabaseOnEnd) {
				mDatabase.close();
			}
		}
	}

	public void setDatabase(SQLiteDatabase database) {
		this.mDatabase = database;
	}
	
	public void setResultSourceFactory( ResultSourceFactory resultSourceFactory )
	{
		this.mResultSourceFactory = resultSourceFactory;
	}
	
	/**
	 * When the mapper is garbage collected, close runs, which still closes the database only if
	 * closeSqliteDatabaseOnEnd is set.
	 */
	protected void
	finalize()
		throws Throwable
	{
		this.close();
		super.finalize();
	}
	
	@Override
	public <T> void update(T modelObject, String[] fieldNames)
		throws OrMapperException {
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>)modelObject.getClass();
		ResultSet<T> resultSet = getResultSet(clazz);
		
		// The update below runs on the result set returned by search(modelObject), not on the
		// unfiltered one.
		resultSet = resultSet.search(modelObject);
		
		ContentValues values = new ContentValues();
		
		// Each named field is read through its getter. A FieldStringifyer model formats every
		// value, including null; otherwise a non-null value uses toString and a null one is put as
		// null. For example, an Integer 42 becomes "42".
		for(String name: fieldNames) {
			ReflectedMember member = mResultSourceFactory.getReflectedMember(
				modelObject.getClass(), name);
			try {
				Object value = member.getGetter().invoke(modelObject);
				String str = null;
				if(modelObject instanceof FieldStringifyer) {
					str = ((FieldStringifyer)modelObject).
						toString(member.getName(), value);
				}else if(value != null){
					str = value.toString();
				}
				values.put(name, str);
			}catch(Exception e){
				// Any failure ends the loop before resultSet.update runs, so nothing is written.
				throw new OrMapperException("update failed:", e);
			}
		}
		resultSet.update(values);
	}
	
	@Override
	public <T> void insert(T modelObject) throws OrMapperException {
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>)modelObject.getClass();
		ResultSet<T> resultSet = getResultSet(clazz);
		
		// Unlike update, every reflected member of the result set is written, and null values are
		// left out of the ContentValues entirely.
		ReflectedMember[] members =
			mResultSourceFactory.getReflectedMembers(resultSet);
		ContentValues values = new ContentValues();
		
		for(ReflectedMember member: members){
			try {
				Object value = member.getGetter().invoke(modelObject);
				if(value != null) {
					String str = null;
					if(modelObject instanceof FieldStringifyer) {
						str = ((FieldStringifyer)modelObject).
							toString(member.getName(), value);
					}else{
						str = value.toString();
					}
					values.put(member.getName(), str);
				}
			}catch(Exception e){
				throw new OrMapperException("insert failed:", e);
			}
		}
		resultSet.insert(values);
	}

	/**
	 * Callback that refills the transient connection state: reconnect receives this mapper and its
	 * token, and getString resolves resource ids for the mapper's getString.
	 */
	public interface
	OrBinder
		extends Serializable
	{
		public void reconnect(OrMapperImpl mapper, Serializable token);
		
		String getString(int resourceId);
	}
}
