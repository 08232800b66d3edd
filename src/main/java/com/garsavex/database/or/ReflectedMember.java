/*
 * Holder filled only through its setters; all four fields start null, so a caller must set the
 * type, getter and setter before using them through reflection, or a null is handed back.
 */
package com.garsavex.database.or;

import java.lang.reflect.Method;

/** A model member mapped to a column: its name, type, getter and setter.
 */
public class ReflectedMember
{
	private String mName = null;
	private Class<?> mType = null;
	private Method mGetter = null;
	private Method mSetter = null;

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public Class<?> getType()
	{
		return mType;
	}

	public void setType(Class<?> type)
	{
		mType = type;
	}

	public Method getGetter()
	{
		return mGetter;
	}

	public void setGetter(Method getter)
	{
		mGetter = getter;
	}

	public Method getSetter()
	{
		return mSetter;
	}

	public void setSetter(Method setter)
	{
		mSetter = setter;
	}
}
