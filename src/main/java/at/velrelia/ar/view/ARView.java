package at.velrelia.ar.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import at.velrelia.ar.ARController;
import at.velrelia.ar.ARControllerSW;
import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARLayer;
import at.velrelia.ar.ARListener;
import at.velrelia.ar.ARMode;
import at.velrelia.ar.CombinedSmoother;
import at.velrelia.ar.Observer;
import at.velrelia.ar.Projection;
import at.velrelia.ar.SelectionListener;
import at.velrelia.ar.ViewMode;
import at.velrelia.ar.filter.DistanceFilter;
import at.velrelia.ar.opengl.GLTextureFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * An Augmented Reality Viewer<br/>
 * Shows a camera preview with a projection of the POIs of the default layer on
 * top of it. Mode, orientation and selection events of the controller are
 * forwarded to the registered listeners.
 */
public class ARView extends RelativeLayout implements View.OnClickListener, ARListener, SelectionListener {

	private static final String logTag = "ARView";
	// Default layer used in single layer mode
	public static final String DEFAULT_LAYER = "layer_default";

	// Current ARView mode
	private ViewMode viewMode;

	// current AR Controller
	private ARController controller;

	// Display to show POIs
	private Projection projection;

	// CameraDisplay
	private CameraView cameraView;

	// Flag to determine whether this view is in background or not
	private boolean paused = true;

	// License key
	private String licenseKey = null;

	// use metric units in distance information
	private boolean useMetrics;

	// registered listeners
	private ArrayList<ARListener> arListeners = new ArrayList<ARListener>();
	private ArrayList<ARSelectionListener> selectionListeners = new ArrayList<ARSelectionListener>();
	private DistanceFilter distanceFilter;

	public ARView(Context context) {
		super(context);
		initView();
	}

	public ARView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Initialization failures are only logged here, so inflation from XML does not throw; the
		// other constructors let them propagate.
		try {
			initView();
		}
		catch (Exception e) {
			Log.w(logTag, "Init: warning", e);
		}
	}

	public ARView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Contains an initial setup of the views which are contained in this view
	 * <ul>
	 * <li>generates a projection and a camera</li>
	 * <li>generates a software controller</li>
	 * <li>makes this class a listener of projection and controller</li>
	 * </ul>
	 */
	private void initView() {
		// set up camera
		RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		cameraView = new CameraView(getContext());
		// The camera preview is added first; the projection is later inserted at index 0 and
		// brought to front so it draws above the preview.
		addView(cameraView, cameraParams);

		// set up POI view
		RelativeLayout.LayoutParams projectionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// Both are null when called from a constructor, so removal and POI carry-over do nothing
		// here.
		if (projection != null) {
			removeView((View) projection);
		}

		// check if we have an existing list of pois. In this case these will be
		// added to the new controller.
		List<ARGeoObject> placedPoiList = null;
		if (controller != null) {
			placedPoiList = controller.getLayer(DEFAULT_LAYER).poiList;
		}

		// Initialize software controller
		ARControllerSW arControllerSW = new ARControllerSW(getContext());

		this.projection = arControllerSW.getProjection();
		this.controller = arControllerSW;
		this.projection.addSelectionListener(this);
		// Values set through setLicenseKey and setUseMetrics are reapplied to the fresh projection
		// and controller.
		if (licenseKey != null) {
			this.projection.setLicenseKey(licenseKey);
		}

		// restore settings
		arControllerSW.setUseMetrics(useMetrics);

		arControllerSW.setSmoothers(new CombinedSmoother(), new CombinedSmoother(), new CombinedSmoother());

		// Registering this view lets controller mode and orientation events reach arListeners.
		arControllerSW.addARListener(this);
		arControllerSW.enableAutomaticUpdates();

		// add placed poi's
		if ((placedPoiList != null) && (placedPoiList.size() > 0)) {
			arControllerSW.setARGeoObjectList(arControllerSW.getLayer(DEFAULT_LAYER), placedPoiList);
		}

		// The projection must also be a View, otherwise this cast fails.
		addView((View) this.projection, 0, projectionParams);
		((View) this.projection).bringToFront();

	}

	/**
	 * Informs all listeners about a change of the view mode.
	 * 
	 * @param mode
	 *          the ARMode value received by the controller
	 */
	private void notifyModeChanged(ARMode mode) {
		// Callbacks run while the list lock is held; because the lock is reentrant, a listener
		// that adds or removes listeners inside its callback gets a
		// ConcurrentModificationException.
		synchronized (this.arListeners) {
			for (ARListener listener : arListeners) {
				listener.modeChanged(mode);
			}
		}
	}

	/**
	 * Informs all listeners about a POI selection event
	 * 
	 * @param selectionKeys
	 *          the selected objects
	 */
	private void notifyPoiSelected(List<ARGeoObject> selectionKeys) {
		synchronized (this.selectionListeners) {
			for (ARSelectionListener listener : selectionListeners) {
				listener.poiSelected(selectionKeys);
			}
		}
	}

	/**
	 * Reinitializes the view. Projection and controller are replaced with new
	 * (clean) ones. Listeners are kept in place.
	 */
	@SuppressWarnings("unused")
	private void reinitView() {
		// Same steps as initView. Listener lists are fields of this view, so registrations
		// survive, and the default layer's POIs move to the new controller.
		RelativeLayout.LayoutParams projectionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		if (projection != null) {
			removeView((View) projection);
		}

		// check if we have an existing list of pois. In this case these will be
		// added to the new controller.
		List<ARGeoObject> placedPoiList = null;
		if (controller != null) {
			placedPoiList = controller.getLayer(DEFAULT_LAYER).poiList;
		}

		// Initialize software controller
		ARControllerSW arControllerSW = new ARControllerSW(getContext());

		this.projection = arControllerSW.getProjection();
		this.controller = arControllerSW;
		this.projection.addSelectionListener(this);
		if (licenseKey != null) {
			this.projection.setLicenseKey(licenseKey);
		}

		// restore settings
		arControllerSW.setUseMetrics(useMetrics);

		arControllerSW.setSmoothers(new CombinedSmoother(), new CombinedSmoother(), new CombinedSmoother());

		arControllerSW.addARListener(this);
		arControllerSW.enableAutomaticUpdates();

		// add placed poi's
		if ((placedPoiList != null) && (placedPoiList.size() > 0)) {
			arControllerSW.setARGeoObjectList(arControllerSW.getLayer(DEFAULT_LAYER), placedPoiList);
		}

		addView((View) this.projection, 0, projectionParams);
		((View) this.projection).bringToFront();

	}

	/**
	 * Add an {@see ARListener} to this view.
	 * 
	 * @param listener
	 *          The ARListener to be added
	 */
	public void addARListener(ARListener listener) {
		synchronized (arListeners) {
			this.arListeners.add(listener);
		}
	}

	/**
	 * Adds a Selection Listener to this View.
	 * 
	 * @param listener
	 *          The selection listener implementation
	 */
	public void addSelectionListener(ARSelectionListener listener) {
		synchronized (selectionListeners) {
			this.selectionListeners.add(listener);
		}
	}

	/**
	 * Retrieve the currently active AR system
	 * 
	 * @return The current AR controller
	 */
	public ARController getAR() {
		// Returns a different object once reinitView replaces the controller.
		return controller;
	}

	/**
	 * Retrieves the Layer container which acts as a list for the Points of
	 * Interest contained in this view
	 * 
	 * @return The current layer
	 */
	public ARLayer getLayer() {
		return controller.getLayer(DEFAULT_LAYER);
	}

	/**
	 * Retrieve information (location, azimuth, pitch and roll) about the observer
	 * 
	 * @return The Observer
	 */
	public Observer getObserver() {
		return controller.getObserver();
	}

	/**
	 * Retrieves the Projection container which acts as the drawing area
	 * 
	 * @return The current Projection, null if there is none
	 */
	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * Change of controller's mode. Forwarded to all registered listeners.
	 * 
	 * @param arMode
	 *          the new ARMode
	 */
	@Override
	public void modeChanged(ARMode arMode) {
		synchronized (arListeners) {
			for (ARListener listener : this.arListeners) {
				listener.modeChanged(arMode);
			}
		}

	}

	@Override
	public void onClick(View v) {
		controller.getFocusedObject();
	}

	/**
	 * A new orientation was detected by the controller. Redirecting around.
	 */
	@Override
	public void orientationChanged(double azimuth, double pitch, double roll) {
		synchronized (arListeners) {
			for (ARListener listener : this.arListeners) {
				listener.orientationChanged(azimuth, pitch, roll);
			}
		}
	}

	/**
	 * Activity and View go to background mode. Pauses controller.
	 */
	public void pause() {
		// paused starts true, so pause before the first resume does nothing and repeated calls are
		// harmless.
		if (!paused) {
			controller.pause();
			cameraView.pause();
			paused = true;
		}
	}

	/**
	 * Informs all listeners about a POI selection event
	 * 
	 * @param selectionKeys
	 *          the selected objects
	 */
	@Override
	public void poiSelected(List<ARGeoObject> selectionKeys) {
		synchronized (this.selectionListeners) {
			for (ARSelectionListener listener : selectionListeners) {
				listener.poiSelected(selectionKeys);
			}
		}
	}

	/**
	 * Remove an {@see ARListener} from this view.
	 * 
	 * @param listener
	 *          Listener be removed
	 */
	public void removeARListener(ARListener listener) {
		synchronized (arListeners) {
			this.arListeners.remove(listener);
		}
	}

	/**
	 * Removes a Selection Listener from this View.
	 * 
	 * @param listener
	 *          The selection listener object to remove
	 */
	public void removeSelectionListener(ARSelectionListener listener) {
		synchronized (selectionListeners) {
			this.selectionListeners.remove(listener);
		}
	}

	/**
	 * Activity and View went from background mode. Unpauses controller.
	 */
	public void resume() {
		if (paused) {
			// The controller resumes only when it has at least one layer; the camera preview
			// resumes regardless.
			if (controller.getLayers().size() > 0)
				controller.resume();
			// Before the first layout pass the projection reports 0 for both dimensions.
			controller.setWidth(projection.getWidth());
			controller.setHeight(projection.getHeight());
			cameraView.resume();
			paused = false;
		}
	}

	/**
	 * Sets the POI which will be rendered by this view
	 */
	public void setARObjects(List<ARGeoObject> poiList) {
		controller.setARGeoObjectList(controller.getLayer(DEFAULT_LAYER), poiList);
		// A null or empty list still reaches the controller but does not resume it.
		if ((poiList != null) && (poiList.size() > 0)) {
			controller.resume();
		}
	}

	/**
	 * This method is used to register the icon which is going to be used for
	 * every single POI
	 * 
	 * @param resourceID
	 *          The default icon
	 */
	public void setIcon(int resourceID) {
		// Registered with the shared texture factory under DEFAULT_LAYER, not per view.
		GLTextureFactory.getInstance().registerCategoryTexture(ARView.DEFAULT_LAYER, resourceID);
	}

	/**
	 * Sets a license key
	 * 
	 * @param key
	 *          License key
	 */
	public boolean setLicenseKey(String key) {
		// Stored first so a projection created by reinitView gets the same key.
		licenseKey = key;
		return getAR().getProjection().setLicenseKey(key);
	}

	/**
	 * Set's the maximum distance for objects which are still displayed.
	 * 
	 * @param meters
	 *          The bounding distance in meters
	 */
	public void setLineOfSightInMeters(int meters) {
		// The filter is created and added to the layer's chain only once; later calls just change
		// its limit, so the chain never holds duplicates.
		if (distanceFilter == null) {
			// Adds an distance filter to the list of filters
			// POIs beyond the distance are filtered out
			distanceFilter = new DistanceFilter(meters);
			getLayer().getPositionFilterChain().add(distanceFilter);
		}
		distanceFilter.setMaxDistance(meters);
		controller.setLineOfSightInMeters(meters);
	}

	/**
	 * Sets the View Mode for this View. Currently has no effect.
	 * 
	 * @param buttonPressed
	 *          The ViewMode to be shown by this view
	 */
	public void setMode(ViewMode buttonPressed) {
	}

	/**
	 * Set's the currently selected POI.
	 * 
	 * @param poi
	 *          The selected POI
	 */
	public void setSelectedPoi(ARGeoObject poi) {
		controller.setSelectedPoi(poi);
	}

	/**
	 * Set the hint to use metrics in distance information. If set to false you
	 * communicate a hint to use imperial metric information instead.
	 * 
	 * @param metrics
	 *          true or false
	 */
	public void setUseMetrics(boolean metrics) {
		useMetrics = metrics;
		// Stored so a rebuilt controller gets the same setting.
		controller.setUseMetrics(metrics);
	}

	/**
	 * Starts the controller.
	 */
	public void start() {
		controller.start();
	}

	/**
	 * Stops the controller.
	 */
	public void stop() {
		// Pausing first stops the camera preview and sets the paused flag, so a later resume
		// restarts both.
		pause();
		controller.stop();
	}

	/**
	 * Update the current observer location.
	 * 
	 * @param loc
	 *          The observers location
	 */
	public void updateObserverLocation(Location loc) {
		this.controller.updateObserverLocation(loc);
	}
}
