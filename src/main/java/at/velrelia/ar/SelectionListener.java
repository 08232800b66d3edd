/*
 * Notified with the list of POIs picked by a selection.
 */
package at.velrelia.ar;

import java.util.List;

public interface SelectionListener {
	public void poiSelected(List<ARGeoObject> ids);
}
