/*
 * Supplies default accessor names by prefixing "get" or "set" to capitalize(memberName).
 */
package com.garsavex.database.or;

import android.database.Cursor;

public class DefaultResultSourceFactory<T> extends AbstractResultSourceFactory<T> {

	@Override
	protected String getterNameForMember(String memberName) {
		String aString = capitalize(memberName);
		
		return "get" + aString;
	}

	@Override
	protected String setterNameForMember(String memberName) {
		String aString = capitalize(memberName);
		
		return "set" + aString;
	}

	@Override
	protected Object complexColumnInflator(Cursor aCursor, Class type, int colIdx) {
		// Complex column types are never inflated here: null is returned for any input.
		return null;
	}

}
