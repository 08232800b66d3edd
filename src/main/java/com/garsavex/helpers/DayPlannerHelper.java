package com.garsavex.helpers;

import com.garsavex.database.DayPlannerManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PoiList;

public class DayPlannerHelper  {
    /**
     * returns the {@link PoiList} of the current {@link Guide}, creating one if none exists
     */
	public static PoiList initPoiList(DayPlannerManager dayPlannerManager, Guide guide) {
		// A new list is named after the guide and returned, so the result is never null.
		PoiList poiList = dayPlannerManager.getPoiList(guide);
		if (poiList == null) {
		    poiList = dayPlannerManager.addPoiList(guide.getName());
		}
		return poiList;
	}
}
