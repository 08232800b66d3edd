package com.garsavex.database.or;

import com.garsavex.database.or.annotations.DatabaseResultSource;

import java.lang.reflect.Constructor;

/** The result source annotation of a particular model and the constructor of
 * its result set are reflected in this class.
 */
public
class ReflectedModel <T>
{
//Simple members
	private DatabaseResultSource mResultSource;
	/**
	 * Takes (OrMapper, Class); OrMapperImpl invokes it as newInstance(mapper, modelClass) for
	 * every new result set.
	 */
	private Constructor<ResultSet <T>> mConstructor;
	
	public ReflectedModel(
		DatabaseResultSource resultSource,
		Constructor<ResultSet<T>> constructor
	)
	{
		mResultSource = resultSource;
		mConstructor = constructor;
	}


	protected DatabaseResultSource getResultSource() {
		return mResultSource;
	}


	protected void setResultSource(DatabaseResultSource mResultSource) {
		this.mResultSource = mResultSource;
	}


	/**
	 * Reused on a cache hit so the constructor lookup is not repeated.
	 */
	protected Constructor<ResultSet<T>> getConstructor() {
		return mConstructor;
	}


	protected void setmConstructor(Constructor<ResultSet<T>> mConstructor) {
		this.mConstructor = mConstructor;
	}
}
