package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.Collection;

/**
 * input value objects which can be filtered either implement Filterable or the toString() method will be called on the object
 *
 */
public class FilterHelper {
	
	public interface Filterable
	{
		public String getFilterString();
	}
	
	private FilterHelper() {}
	
	/**
	 * Matching is a substring test against the lower-cased expression. toString() output is
	 * lower-cased first, but getFilterString() results are used as returned. Null elements are
	 * dropped.
	 */
	public static <T> Collection<T> filterCollection(Collection<T> src, String expression)
	{
		Collection<T> retVal = new ArrayList<T>();
		
		// A null source yields a new empty list.
		if(src == null) {
			// no source, return an empty collection
			src = retVal;
		} else if (src.isEmpty() || expression == null || expression.length() == 0) {
			// nothing to filter, return the source unchanged
		} else {
			
			String searchExpression = expression.toLowerCase();
			String currStringRepresentation = null;
			
			for (T currObject : src) {
				if (currObject != null) {
					currStringRepresentation = null;
					
					// check if the object is Filterable
					if(currObject instanceof Filterable)
					{
						Filterable filterableObject = (Filterable) currObject;
						currStringRepresentation = filterableObject.getFilterString();
					}
					else
					{
						// object is not Filterable, get the string representation via toString()
						currStringRepresentation = currObject.toString().toLowerCase();
					}
					
					if(currStringRepresentation.contains(searchExpression))
					{
						retVal.add(currObject);
					}
				}
				
			}
			
			src = retVal;
			
		}
		return src;
	}
	

}
