package at.velrelia.ar.view;

import at.velrelia.ar.ARGeoObject;

import java.util.List;

/**
 * Receives the selected objects each time the POI selection changes.
 */
public interface ARSelectionListener {

	/**
	 * Notifies all listeners about a change in the POI selection
	 * 
	 * @param selectionKeys 
	 *            A list of all ARGeoObjects which were selected
	 */
	public void poiSelected(List<ARGeoObject> selectionKeys);

}
