/*
 * Map marker that adds the owning displayable's id, a running item number and a type tag to the
 * library item's title, description and point.
 */
package com.garsavex.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapItem extends OverlayItem {

    private int mId = -1;
    /**
     * AbstractItemizedOverlay.addItem sets this to the count of items already added plus one, so
     * numbering starts at 1.
     */
    private int mItemNumber = 0;
    private MapItem.MapItemType mMapItemType;

    public MapItem(GeoPoint aPoint, String aTitle, String aDescription, int aId, int aItemNumber) {
        super(aTitle, aDescription, aPoint);
        mId = aId;
        mItemNumber = aItemNumber;
    }

    /**
     * @return Drawable
     */
    public Drawable getMarker() {
        // Inherited field that can be null; the overlay's hit test then uses its default marker
        // bounds instead.
        return mMarker;
    }

    /**
     * return int
     */
    public int getId() {
        return mId;
    }
    


	/**
	 * return int
	 */
	public int getItemNumber() {
		return mItemNumber;
	}

	public MapItem.MapItemType getMapItemType() {
		return mMapItemType;
	}

	/**
	 * The type is not a constructor argument, so items are untyped until this is called, as
	 * addItem does right after construction.
	 */
	public void setMapItemType(MapItem.MapItemType mapItemType) {
		mMapItemType = mapItemType;
	}
    
    public enum MapItemType {
    	LOCATION_ITEM,
    	OSM_ITEM    	
    }
    
}
