/*
 * Serializable base for models: toHashMap reflects over the runtime class's own declared fields
 * and calls each field's public getX getter. toString prints the class name followed by that map.
 */
package com.garsavex.models;

import com.garsavex.helpers.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all models
 *
 */
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = -5974331003630499399L;

	/**
	 * Converts the declared fields that have a public getter to a hash map, keyed by field name.
	 */
	public Map<String, Object> toHashMap() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Map<String, Object> h = new HashMap<String, Object>();
		Class<?> clazz = this.getClass();
		// getDeclaredFields returns only this class's own fields; for a DeletableGuideLocation,
		// the map holds guideId and tripId but no inherited Location fields.
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			String name = StringUtils.capitalize(fields[i].getName());
				// Fields with no public no-argument getter, such as serialVersionUID, are silently
				// left out.
				try {
				Method method = clazz.getMethod("get"+name);
				h.put(fields[i].getName(), method.invoke(this));
				} catch (NoSuchMethodException e) {}
		}
		return h;
	}
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer(this.getClass().getName());
		try {
			// If reflection fails, the result is just the class name, since nothing is appended.
			b.append(this.toHashMap());
		} catch (Exception e) {}
		return b.toString();
	}
	
}
