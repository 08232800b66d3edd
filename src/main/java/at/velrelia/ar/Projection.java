/*
 * Contract for a view rendering AR layers: it is wired to an ARController, an observer and a layer
 * list, started and stopped, told the focused and selected POI and line-of-sight limits, and
 * reports selections to SelectionListeners.
 */
package at.velrelia.ar;

import at.velrelia.ar.renderer.PoiRenderer;

import java.util.List;

public interface Projection {
	
	public void setAR(ARController ar);
	
	public void setObserver(Observer observer);

	public int getHeight();
	public int getWidth();
	public List<ARGeoObject> getSelectedPois();

	public void start();
	public void stop();
	public void addSelectionListener(SelectionListener listener);
	public void setLayerList(List<ARLayer> layerList);
	public void setShowFocusedPoiIfNoHit(boolean enabled);
	public void setFocusedPoi(ARGeoObject poiList);
	public void setSelectedPoi(ARGeoObject poiList);

	public void setPoiRenderer(String name, PoiRenderer renderer);
	public void setMinLineOfSight(int minLineOfSight);
	public void setMaxLineOfSight(int maxLineOfSight);
	public void setLineOfSight(double lineOfSight);
	public boolean setLicenseKey(String licenseKey);
	
	public void update();
}
