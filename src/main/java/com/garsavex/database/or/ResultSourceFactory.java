/*
 * Declares how rows of an Android Cursor become objects of type T: reflected members are looked up
 * by class and field name or for a whole result set, and either one row or all rows are inflated.
 */
package com.garsavex.database.or;

import android.database.Cursor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ResultSourceFactory <T>{

	ReflectedMember getReflectedMember(Class<T> clazz, String memberFieldName);

	ReflectedMember[] getReflectedMembers(ResultSet<T> resultSet) throws OrMapperException;

	List<T> inflateAll(ResultSet<T> resultSet, Cursor resultset) throws NoSuchMethodException,
			IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OrMapperException;

	T inflateRow(ResultSet<T> resultSet, Cursor resultset)
			throws NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, OrMapperException;

}
