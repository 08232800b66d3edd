package at.velrelia.ar;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.List;

/**
 * Typical call order is enableAutomaticUpdates(), then start() in onResume() and stop() in
 * onPause(); start() registers no sensors unless the sensors were looked up first.
 */
public interface ARController {

	/**
	 * this is the list of POIs of the given layer. The list
	 * may change during the life cycle of the camera.
	 * 
	 * @param layer the layer to set the list for
	 * @param poiList
	 *            List&lt;ARGeoObject&gt;
	 */
	public void setARGeoObjectList(ARLayer layer, List<ARGeoObject> poiList);
	
	/**
	 * adds the passed list of {@linkplain ARGeoObject} to the layer 
	 * specified. The layer has to be known to the controller.
	 * 
	 * @param layer to add the list of pois to
	 * @param poiList The list of pois to add to the layer
	 */
	public void addARGeoObjectList(ARLayer layer, List<ARGeoObject> poiList);
	
	/**
	 * Returns the list of POIs that are currently visible.
	 * 
	 * @return List&lt;ARGeoObject&gt; returns all visible pois
	 */
	public List<ARGeoObject> getVisibleARObjects();

	/**
	 * defines whether POIs outside the reference range should be shown or not
	 * 
	 * @param aROnly
	 *            boolean set to false if POIs out of range of the reference
	 *            should be shown
	 */
	public void setAROnly(boolean aROnly);

	/**
	 * this method can be called to set the current position of the observer
	 * (device).
	 * 
	 * @param l
	 *            Location current position
	 */
	public void updateObserverLocation(Location l);

	/**
	 * returns the current observer location which is used for AR calculations
	 * 
	 * @return Location observer location
	 */
	public Location getLocationObserver();

	/**
	 * looks up the sensors (accelerometer, magnetic field and orientation)
	 * used to calculate the rotation matrix.
	 */
	public void enableAutomaticUpdates();

	/**
	 * adds the object of the implementing class as listener for parameters produced
	 * by the api. Those are orientation and mode changes.
	 * 
	 * @param listener
	 *            the listener object of the class to receive parameters
	 */
	public void addARListener(ARListener listener);

	/**
	 * @param listener
	 *            removes a listener object from the list.
	 */
	public void removeListener(final ARListener listener);

	/**
	 * should get called when starting application within Activities onResume()
	 * method to resume the thread and start listening to eventlisteners
	 */
	public void start();

	/**
	 * should get called when stopping application within Activities onPause()
	 * method to stop the timer and sensor listeners.
	 */
	public void stop();

	/**
	 * should get called when the GL renderer or surface gets paused
	 */
	public void pause();
	
	/**
	 * should get called when the GL renderer or surface gets restarted or
	 * started
	 */
	public void resume();

	public void setFps(int fps);
	
	public int getFps();
	
	/**
	 * Any smoother may be null; that angle is then used unsmoothed.
	 */
	public void setSmoothers(final Smoother azimuthSmoother,
			final Smoother rollSmoother, final Smoother pitchSmoother);
	
	/**
	 * Distance in meters, passed on to the projection and the compass when they are set.
	 */
	public void setLineOfSightInMeters(double lineOfSightInMeters);
	
	/**
	 * Used as the bitmap width in getRenderBitmap(), so it must match the render surface width.
	 */
	public void setWidth(int width);
	
	/**
	 * Used as the bitmap height in getRenderBitmap(), so it must match the render surface height.
	 */
	public void setHeight(int height);	
	
	public Bitmap getRenderBitmap();
	
	public void setSelectedPoi(ARGeoObject selectedObject);
		
	public ARGeoObject getFocusedObject();

	public void setCompass(Compass compass);

	public List<ARLayer> getLayers();
	
	/**
	 * Returns the layer with this name, or creates and registers a new one; only layers obtained
	 * here are accepted by setARGeoObjectList and addARGeoObjectList.
	 */
	public ARLayer getLayer(String name);

	/**
	 * The renderer and compass are refreshed with the remaining layers.
	 */
	void removeLayer(ARLayer layer);

	void setUseMetrics(boolean useMetrics);
	
	/**
	 * Returns the current observer.
	 */
	Observer getObserver();
	
	/**
	 * Returns the current projection.
	 */
	Projection getProjection();
	
}
