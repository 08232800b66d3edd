/*
 * Callback that receives the SSCFilterViewController when a filter is hidden.
 */
package com.garsavex.view.filtering;

public interface OnFilterHideListener
{
	public void onFilterHide(SSCFilterViewController filterViewController);
}
