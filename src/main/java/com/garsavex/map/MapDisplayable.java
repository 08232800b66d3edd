/*
 * Contract that a domain object meets to be placed on the map as a marker item with an id,
 * coordinates, icon, name and type.
 */
package com.garsavex.map;

public interface MapDisplayable {
	
	public int getId();

	public double getLatitude();

	public double getLongitude();
	
	public int getIconResourceId();
	
	public String getName();
	
	public MapItem.MapItemType getMapItemType();
	
}
