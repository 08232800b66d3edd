/*
 * Base geo object holding an id, a name, a category and a table of properties whose values are
 * stored per locale. Lookups fall back to the default locale "en" when the asked locale has no
 * value, and the one-argument getters and setters work on that default locale.
 */
package at.velrelia.ar.impl;

import at.velrelia.ar.ARGeoObject;

import java.util.HashMap;

public abstract class AbstractARGeoObject implements ARGeoObject {
	public static final String DEFAULT_LOCALE = "en";

	private long id;
	protected String category;
	protected String name;
	
	/**
	 * Outer key is the property name and inner key the locale; an inner map is created the first
	 * time setProperty sees a key.
	 */
	private HashMap<String, HashMap<String, Object>> properties = new HashMap<String, HashMap<String, Object>>();

	public AbstractARGeoObject() {
		setName(null);
		setCategory(null);
	}

	public AbstractARGeoObject(String name, String category) {
		setName(name);
		setCategory(category);
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getProperty(String key) {
		return getProperty(key, DEFAULT_LOCALE);
	}

	@Override
	public Object getProperty(String key, String locale) {
		// Example: if only "en" is stored for a key, asking for "de" returns the "en" value; if
		// the key is unknown, the result stays null.
		Object result = null;
		if (properties.containsKey(key)) {
			HashMap<String, Object> translations = properties.get(key);
			if (translations.containsKey(locale)) {
				result = translations.get(locale);
			} else if (translations.containsKey(DEFAULT_LOCALE)) {
				result = translations.get(DEFAULT_LOCALE);
			}
		}
		return result;
	}

	@Override
	public String getPropertyString(String key) {
		Object result = getProperty(key);
		return result != null ? result.toString() : null;
	}

	@Override
	public String getPropertyString(String key, String locale) {
		Object result = getProperty(key, locale);
		return result != null ? result.toString() : null;
	}

	@Override
	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void setID(long id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setProperty(String key, Object value) {
		setProperty(key, DEFAULT_LOCALE, value);
	}

	@Override
	public void setProperty(String key, String locale, Object value) {
		HashMap<String, Object> translations = null;
		if (!properties.containsKey(key)) {
			translations = new HashMap<String, Object>();
			properties.put(key, translations);
		} else {
			translations = properties.get(key);
		}
		// Storing under an existing locale replaces the earlier value for that key.
		translations.put(locale, value);
	}

}
