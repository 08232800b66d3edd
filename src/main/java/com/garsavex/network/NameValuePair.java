package com.garsavex.network;

import java.io.Serializable;

/**
 * A query or header pair. Serializable, since requests are stored offline with their pairs.
 */
public class NameValuePair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mName;
	private final String mValue;

	public NameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
