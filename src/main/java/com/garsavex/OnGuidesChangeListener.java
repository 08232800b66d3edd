package com.garsavex;

import com.garsavex.models.Guide;

/**
 * DataController ignores the guide argument and simply drops its cached list.
 */
public interface OnGuidesChangeListener {

	/**
	 * Fired when a guide has been added to or removed from the list of downloaded guides
	 */
	public void onGuideListChanged(Guide guide);

}
