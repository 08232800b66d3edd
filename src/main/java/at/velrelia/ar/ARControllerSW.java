/*
 * Turns raw sensor readings into device roll, pitch and heading, and periodically projects each
 * layer's points of interest onto screen pixel offsets for a Projection view and an optional
 * Compass. Accelerometer and magnetic readings are fused on the sensor callback thread, while a
 * daemon Timer runs RenderTask, which re-projects every enabled layer using the latest stored
 * angles. Location updates recompute the observer position, re-run each layer's position filters
 * and refresh the magnetic declination that is added to every later heading. The layer and
 * listener lists are shared between threads and guarded by synchronizing on the list objects.
 * enableAutomaticUpdates must run before start, because start registers with the SensorManager and
 * sensors that enableAutomaticUpdates looks up; resume starts rendering and pause stops it.
 */
package at.velrelia.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.util.MathUtils;
import at.velrelia.ar.view.impl.ProjectionView;

import unnamed.Matrix2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener so that start can register this instance directly with the
 * SensorManager.
 */
public final class ARControllerSW implements SensorEventListener, ARController {

    private static final String   LOG_TAG          = "AR";

	public static final boolean	  USE_ECEF         = false;

	/**
	 * doCalculation sets the upper border at heading + 45 and the lower border 90 degrees below
	 * it, giving a 90 degree horizontal window centred on the heading.
	 */
	private static final int      VIEW_HALF_ANGLE  = 45;

	private ARMode                currentMode;
	private Location	          observerLocation;

	private Compass               compass;
	private Sensor                magneticSensor;
	private Sensor                accelerometerSensor;
	private Sensor                orientationSensor;

	/**
	 * In meters; setLineOfSightInMeters passes it to the projection and the compass. It is still 0
	 * when the constructor hands it to the projection.
	 */
	private double	              lineOfSight;
	/**
	 * Holds the visible POI whose projected x lies closest to the horizontal screen centre. It
	 * keeps its previous value when a pass finds nothing in view, because it is only assigned
	 * inside the visible branch.
	 */
	private ARGeoObject           focusedObject;
	private ARGeoObject           previousObject;
	private SensorManager         sensorManager;

	/**
	 * Angles in degrees, written on the sensor thread through updateDeviceOrientation and read by
	 * doCalculation on the render timer thread.
	 */
	private double                roll;
	private double                pitch;
	private double                heading;
	/**
	 * Holds the third value of the TYPE_ORIENTATION event, in degrees, not an acceleration.
	 * onSensorChanged uses it to choose between map and AR mode.
	 */
	private float                 zAcceleration;

    /**
     * Timer period in milliseconds, always recomputed as 1000 / fps with integer division; the
     * default 15 fps gives 66 ms.
     */
    private int                   renderIntervalMs = 66;

	/**
	 * The same observer instance is handed to layers, the projection and the compass, so a
	 * position computed through calculatePosition is seen by all of them.
	 */
	Observer                      observer         = new GLCamera();

    /**
     * Each smoother receives one raw degree value per fused sample. Setting one to null makes
     * onSensorChanged use the unsmoothed angle.
     */
    private Smoother              headingSmoother  = new AverageFilter();
    private Smoother              rollSmoother     = new AverageFilter();
    private Smoother              pitchSmoother    = new AverageFilter();
    /**
     * Both flags must be set since the last fusion before a rotation matrix is computed. They are
     * cleared after each fusion, so one fusion follows each pair of fresh accelerometer and
     * magnetic readings.
     */
    private boolean               magneticReady    = false;
    private boolean               accelerometerReady = false;

	private boolean               paused           = false;
	/**
	 * 16 elements so that getRotationMatrix, remapCoordinateSystem and getOrientation all work on
	 * the 4x4 form. remapCoordinateSystem needs input and output arrays of the same size.
	 */
	private float[]               rotationMatrix   = new float[16];
	private float[]				  remappedMatrix   = new float[16];
	private float[]               inclinationMatrix = new float[16];
	private float[]               orientationAngles = new float[3];

	private float[]               magneticField    = new float[3];
	private float[]               gravity          = new float[3];

    private Timer                 renderTimer      = null;

	private Projection            projection;

	private float[]               orientationValues = new float[3];

    private Context               context;
	private boolean               isLandscape;
    private List<ARLayer>         layers;

    private List<ARListener>      listeners;

	private boolean               sensorsRegistered = false;

	/**
	 * Third component of the vector given to Matrix2.makeInverse when doCalculation builds the
	 * projection matrix.
	 */
	private double                xMod             = 2.1445;
	/**
	 * Defaults only; doCalculation overwrites width and height with the projection's size on every
	 * pass.
	 */
	private int                   width            = 480;
	long						  lastFpsTime 		= new Date().getTime();

	int                           frameCount;

	private int                   height           = 320;

	/**
	 * Multiplied by the height to get the vertical pixel scale, so the defaults give 320 * 1.5 =
	 * 480.
	 */
	private double                yMod             = 1.5;
	/**
	 * Degrees added to every fused heading. It stays 0 until the first updateObserverLocation
	 * call.
	 */
	private float                 declination      = 0;

    private int                   fps              = 15;

	private double                smoothedRoll     = 0;
	private double                smoothedPitch    = 0;
	private double                smoothedHeading  = 0;

    private int                   spareCounter;

    /**
     * When true, onSensorChanged stays in AR mode regardless of how the device is tilted.
     */
    private boolean               aROnly           = false;


	/**
	 * Instantiates a new aR controller.
	 *
	 * @param context
	 *            the context
	 */
	public ARControllerSW(Context context) {

		// Checked first because the constructor hands the context straight to ProjectionView and
		// enableAutomaticUpdates later reads system services from it.
		if (context == null) {
			throw new NullPointerException("Context may not be null!");
		}
		layers = new ArrayList<ARLayer>();
		listeners = new ArrayList<ARListener>();

		this.context = context;

		// The controller builds its own projection view, and setProjection wires it back to this
		// controller and to the current observer.
		Projection projection = new ProjectionView(context);
		setProjection(projection);

		renderIntervalMs = 1000 / fps;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#addARGeoObjectList(at.velrelia.ar.ARLayer,
	 * java.util.List)
	 */
	@Override
	public final void addARGeoObjectList(ARLayer layer, List<ARGeoObject> poiList) {
		// Delegates to setARGeoObjectList, so the layer's list is replaced, not appended to.
		setARGeoObjectList(layer, poiList);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#addARListener(at.velrelia.ar.ARListener)
	 */
	@Override
	public final void addARListener(ARListener listener) {
		// Synchronized because onSensorChanged iterates the listeners on the sensor thread, and an
		// ArrayList changed during iteration throws ConcurrentModificationException.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Adds a POI to the given layer and updates all layers
	 *
	 * @param layer the layer
	 * @param poi the POI to add
	 */
	public final void addPoiToLayer(ARLayer layer, ARGeoObject poi) {
		// Appends to the layer's list directly, then update() re-runs position preparation and
		// filters for every layer.
		layer.poiList.add(poi);
		this.update();
	}

	/**
	 * Calculates the display position of the POIs of the given layer
	 *
	 * <p>
	 * POIs that are outside of the observers field of view are marked as
	 * invisible. The visible POI closest to the horizontal center becomes the
	 * focused object.
	 * </p>
     *
     * @param layer the layer whose POIs are projected
	 */
	protected final void doCalculation(ARLayer layer) {

		long now = new Date().getTime();

		// Returning while paused keeps direct callers such as setObserver from pushing stale
		// positions to a stopped projection.
		if (paused) {
			return;
		}

		if (observer == null) {
			return;
		}

		// The heading is normalized with MathUtils.clampAngle before the field-of-view borders are
		// derived from it.
		double clampedHeading = MathUtils.clampAngle(heading);

		observer.positionInVector();
		double rollRad = CoordinateConverter.deg2rad(roll);
		double pitchRad = CoordinateConverter.deg2rad(pitch);
		double yawRad = CoordinateConverter.deg2rad(clampedHeading);

		float minDistance = Float.MAX_VALUE;

		// m holds only the yaw rotation about Z. The full modelview is built separately below.
		Matrix2 m = new Matrix2(); // modelview transformation
		m.rotateZ(yawRad);

		// The modelview is built by successive multiplications: roll, then pitch, then yaw about
		// Z. The angles are negated so the world turns opposite to the device, and because
		// rotations do not commute, reordering these steps moves the POIs.
		Matrix2 poiModelviewMatrix = new Matrix2();
		double[] rollMatrix = new double[16];
		Matrix2.makeRollRotation(rollMatrix, -rollRad);
		double[] rolled = new double[16];
		Matrix2.multiply(poiModelviewMatrix.values, rollMatrix, rolled);
		poiModelviewMatrix.setValues(rolled);

		double[] pitchMatrix = new double[16];
		Matrix2.makePitchRotation(pitchMatrix, -pitchRad);
		double[] pitched = new double[16];
		Matrix2.multiply(poiModelviewMatrix.values, pitchMatrix, pitched);
		poiModelviewMatrix.setValues(pitched);
		poiModelviewMatrix.rotateZ(CoordinateConverter.deg2rad(0) + yawRad);

		// Projection values come from Matrix2.makeInverse applied to {0, 0, xMod, 1}; with the
		// default xMod of 2.1445 that is {0, 0, 2.1445, 1}.
		double[] v = new double[]{0, 0, xMod, 1};
		// Uses the height stored before the refresh from the projection a few lines below, that
		// is, the value from the previous pass or from setHeight.
		double xEyeMod = (double) height * yMod;

		Matrix2 projectionMatrix = new Matrix2(); 
		double[] projectionValues = new double[16];
		Matrix2.makeInverse(v, projectionValues);
		projectionMatrix.setValues(projectionValues);

		// the heading is the center angle of the field of view
		double upperBorderAngle = MathUtils.clampAngle(clampedHeading + VIEW_HALF_ANGLE);
		// For example, a heading of 10 gives an upper border of 55 and a lower border of -35,
		// which is passed through clampAngle before the range test.
		double lowerBorderAngle = upperBorderAngle - 90;

		// Taking the size from the projection on every pass overrides any earlier setWidth or
		// setHeight call.
		this.width = projection.getWidth();
		this.height = projection.getHeight(); 

		List<ARGeoObject> pois = layer.getPois();
		for (ARGeoObject p : pois) {

			// Only ARGeoPoint instances are projected; other ARGeoObject types keep their
			// visibility and offsets untouched.
			if (p instanceof ARGeoPoint) {
				ARGeoPoint poi2p = (ARGeoPoint) p;
				double[] poipos = poi2p.getUTMCoords();

				// The inclination to the observer serves as the horizontal bearing tested against
				// the view window.
				float inclination = poi2p.getInclinationToObserver(observer);

				double[] observerPosition = observer.positionInVector();

				double angle = inclination;

				double minAngle = MathUtils.clampAngle(lowerBorderAngle);

				// isAngleInRange also handles windows that wrap past 360, where the lower border
				// is numerically larger than the upper one.
				if (isAngleInRange(angle, minAngle, upperBorderAngle)) {

					poi2p.setVisibility(true);

					// POIs without height are placed at the observer's altitude
					if (poi2p.getHeight() == 0.0) {
						poipos[2] = observerPosition[2];
					}

					// Subtracting the observer position from the returned coordinate array makes
					// the point observer-relative before any rotation.
					poipos[0] -= observerPosition[0];
					poipos[1] -= observerPosition[1];
					poipos[2] -= observerPosition[2];
					double[] tmp = new double[16];
					m.transform(poipos, tmp);
					// The modelview is applied to the homogeneous point with w = 1, and its result
					// replaces whatever tmp held.
					poiModelviewMatrix.transform(new double[]{poipos[0], poipos[1], poipos[2], 1}, tmp);

					double[] product = new double[4];
					// The second and third components are swapped here: rotated z goes in the
					// second slot and rotated y in the third.
					projectionMatrix.transform(new double[]{tmp[0], tmp[2], tmp[1], 1}, product);

					// Perspective divide by w turns the clip-space result into normalized
					// coordinates.
					product[0] = product[0] / product[3];
					product[1] = product[1] / product[3];
					product[2] = product[2] / product[3];
					product[3] = 1;

					// Normalized x in [-1, 1] maps to pixels [0, width]. With width 480, x = 0.5
					// becomes 0.5 * 240 + 240 = 360. y is negated because screen y grows downward,
					// then scaled by xEyeMod / 2 and centred on height / 2.
					product[0] = product[0] * this.width / 2.0;
					product[1] = -product[1] * xEyeMod / 2.0f;
					product[0] = product[0] + (this.width / 2);
					product[1] = product[1] + (this.height / 2);

					double xOffset = product[0];
					double yOffset = product[1];

					poi2p.setOffset((float) xOffset, (float) yOffset);

					// width / 2 is integer division. Because the test is a strict <, the first POI
					// in list order wins a tie; prepareLayerPois sorts the list by inclination, so
					// that is the one with the lower inclination.
					float absXOff = Math.abs((float)(xOffset-this.width/2));
					if (absXOff < minDistance)
					{
						minDistance = absXOff;
						focusedObject = poi2p;
					}
				} else {
					poi2p.setVisibility(false);
				}
			}
		}
		// The compass refreshes once per layer pass, after all of that layer's offsets are set.
		if (compass != null) {
			compass.update();
		}

		if (projection!= null && pois != null) {
            // The projection's focused POI comes from the layer's own getFocusedObject, not from
            // this controller's focusedObject field.
            projection.setFocusedPoi(layer.getFocusedObject());
			projection.update();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#enableAutomaticUpdates()
	 */
	@Override
	public final void enableAutomaticUpdates() {
		// getDefaultSensor returns null when the device lacks that sensor type. Nothing is
		// registered here; start does the registration.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#getFocusedObject()
	 */
	@Override
	public final ARGeoObject getFocusedObject() {
		return focusedObject;
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#getFps()
	 */
	@Override
	public final int getFps() {
		return fps;
	}

	@Override
	public final ARLayer getLayer(String name) {

		// Get-or-create under the layers lock: calling getLayer("x") twice returns the same
		// instance, and a new layer starts with the current observer.
		synchronized (layers) {
			for (ARLayer layer : layers) {
				if (layer.name.equals(name)) {
					return layer;
				}
			}

			ARLayer layer = new ARLayer(name);
			layer.observer = this.observer;
			layers.add(layer);

			return layer;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#getLayers()
	 */
	@Override
	public final List<ARLayer> getLayers() {
		// Returns the internal list itself, not a copy, so callers see later additions and
		// removals.
		return layers;
	}

	/**
	 * Returns the line of sight in meters
	 *
	 * @return the line of sight in meters
	 */
	public final double getLineOfSightInMeters() {
		return lineOfSight;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#getLocationObserver()
	 */
	@Override
	public final Location getLocationObserver() {
		return observerLocation;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#getObserver()
	 */
	@Override
	public final Observer getObserver() {
		return observer;
	}

	/**
	 * Returns the POIs of all layers that are visible at the current location
	 *
	 * @return a new list of POIs
	 */
	@Deprecated
	public final List<ARGeoObject> getPoiList() {
		// Gathers the position-filtered POIs of every layer, including disabled ones.
		List<ARGeoObject> list= new ArrayList<ARGeoObject>();
		for (ARLayer layer: layers) {
            list.addAll(layer.visiblePoisAtLocation);
        }
		return list;
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#getProjection()
	 */
	@Override
	public final Projection getProjection() {
		return projection;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#getRenderBitmap()
	 */
	@Override
	public final Bitmap getRenderBitmap() {
		// Always returns null; drawing goes through the Projection instead.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#getVisibleARObjects()
	 */
	@Override
	public final List<ARGeoObject> getVisibleARObjects() {
		ArrayList<ARGeoObject> list = new ArrayList<ARGeoObject>();
		for (ARLayer layer : layers) {
			// Skips disabled layers and layers whose list was set to null through
			// setARGeoObjectList.
			if (layer.isEnabled() && layer.isDataSet()) {
				list.addAll(layer.getVisiblePois());
			}
		}
		return list;
	}

	/**
	 * Returns the visible POIs of all layers
	 *
	 * @return a new list of POIs
	 */
	public final List<ARGeoObject> getVisiblePois() {
		List<ARGeoObject> list = new ArrayList<ARGeoObject>();
		// Unlike getVisibleARObjects, this includes disabled layers and reads the visiblePois
		// field directly.
		for (ARLayer layer: layers)
			list.addAll(layer.visiblePois);
		return list;
	}

	/**
	 * Gets the modifier for the view frustum sides
	 *
	 * @return a factor
	 */
	public final double getXMod() {
		return xMod;
	}

	/**
	 * Gets the modifier for the view frustum top and bottom
	 *
	 * @return a factor
	 */
	public final double getYMod() {
		return yMod;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
	 * .Sensor, int)
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	/*
	 * (non-Javadoc)
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		boolean orientationChanged = false;

		// Values are copied out because the framework may reuse a SensorEvent object after this
		// callback returns.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:

			for (int i = 0; i < 3; i++) {
				gravity[i] = event.values[i];
			}
			accelerometerReady = true;			
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:

			for (int i = 0; i < 3; i++) {
				 magneticField[i] = event.values[i];
			}

			magneticReady = true;
			break;

		case Sensor.TYPE_ORIENTATION:
			for (int i = 0; i < 3; i++) {
				orientationValues[i] = event.values[i];
			}
			
			// The third orientation value, in degrees, drives the map/AR mode decision below.
			zAcceleration = orientationValues[2];
			break;
		}

		// Fusion runs only when both the accelerometer and the magnetic sensor have reported since
		// the last fusion.
		if (magneticField != null && gravity != null && magneticReady && accelerometerReady) {
			magneticReady = false;

			accelerometerReady = false;

			// Fills the rotation and inclination matrices from the latest gravity and magnetic
			// vectors.
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magneticField);
			// Map mode is chosen when the value lies strictly between -45 and 45 and AR-only is
			// off: 30 gives map, -80 gives AR. orientationChanged is set only on an actual
			// transition, so listeners hear modeChanged once per switch.
			if (zAcceleration > -45 && zAcceleration < 45 && !aROnly) {
				if (currentMode != ARMode.map) {
					currentMode = ARMode.map;
					orientationChanged = true;
				}

				roll = -(float) CoordinateConverter.rad2deg(orientationAngles[2]);
				// The two modes remap with different axis pairs before getOrientation, so the
				// azimuth and pitch refer to different device axes in map mode and in AR mode.
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Y,
						SensorManager.AXIS_MINUS_X,
						remappedMatrix);
			} else {
				if (currentMode != ARMode.AR) {
					currentMode = ARMode.AR;
					orientationChanged = true;
				}

				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Z,
						SensorManager.AXIS_MINUS_X,
						remappedMatrix);
				roll = -(float) CoordinateConverter.rad2deg(orientationAngles[2]);
			}

			// orientationAngles enthält heading, pitch und roll
			SensorManager.getOrientation(remappedMatrix, orientationAngles);
			pitch = (float) CoordinateConverter.rad2deg(orientationAngles[1]);

			if (headingSmoother != null) {
				// The heading smoother sees the raw azimuth in degrees before declination is
				// added; for example, -0.5 rad arrives as about -28.6.
				heading = headingSmoother.average(CoordinateConverter.rad2deg(orientationAngles[0]));
			} else {
				heading = CoordinateConverter.rad2deg(orientationAngles[0]);
			}
			// Declination is added after smoothing, then clamped, so 350 + 15 = 365 goes through
			// clampAngle.
			heading = MathUtils.clampAngle(heading + declination);

			if (rollSmoother != null) {
				// Roll is taken from the negated third orientation angle, so its sign is the
				// reverse of getOrientation's roll.
				roll = (float) rollSmoother.average(CoordinateConverter.rad2deg(-1 * orientationAngles[2]));
			} else {
				roll = CoordinateConverter.rad2deg(-1 * orientationAngles[2]);
			}

			if (pitchSmoother != null) {
				pitch = (float) pitchSmoother.average(CoordinateConverter.rad2deg(orientationAngles[1]));
			} else {
				pitch = CoordinateConverter.rad2deg(orientationAngles[1]);
			}

			// The compass gets the heading on the sensor thread, without waiting for the render
			// timer.
			if (compass != null) {
				compass.setHeading(heading);
			}

			smoothOrientation(roll, pitch, heading);


			// Stores the final angles in the fields that doCalculation reads on the next render
			// pass.
			updateDeviceOrientation(roll, pitch, heading);

			// modeChanged is delivered before orientationChanged, so listeners can switch views
			// before they receive the new angles.
			if (orientationChanged) {

				synchronized (listeners)
				{
					for (ARListener listener : listeners) {
						listener.modeChanged(currentMode);
					}
				}
			}
			// orientationChanged fires on every fused sample, whether or not the mode changed.
			synchronized (listeners) {
				for (ARListener listener : listeners) {
					listener.orientationChanged(roll, pitch, heading);
				}
			}
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#pause()
	 */
	@Override
	public final void pause() {
		// paused is set before the timer is stopped, so a render pass already running returns
		// early from doCalculation.
		paused = true;
		if (projection != null) {
			projection.stop();
		}

		if (renderTimer != null)
		{
			Log.i(LOG_TAG, "Stopping render thread");
			stopRenderTask();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#removeLayer(at.velrelia.ar.ARLayer)
	 */
	@Override
	public final void removeLayer(ARLayer layer) {
		synchronized (layers)
		{
			layers.remove(layer);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#removeListener(at.velrelia.ar.ARListener)
	 */
	@Override
	public final void removeListener(ARListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#resume()
	 */
	@Override
	public final void resume() {
		// A new render timer is started when coming out of a pause or when none is running yet,
		// so the first resume also starts one.
		if (paused || renderTimer == null) {
			paused = false;

			startRenderTask();
		}

		if (projection != null) {
			projection.start();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setARGeoObjectList(at.velrelia.ar.ARLayer, java.util.List)
	 */
	@Override
	public final void setARGeoObjectList(ARLayer layer, List<ARGeoObject> poiList) {

		Log.d(LOG_TAG, "setPoiList called");

		// make sure, layer is known to this controller
		if (!layers.contains(layer)) {
			throw new IllegalArgumentException("Layer " + layer.name + " not known");
		}

		// A null list becomes an empty list with dataSet false, which makes getVisibleARObjects
		// skip the layer.
		if (poiList != null) {
			// The caller's list is stored by reference, so the sorting done later in
			// prepareLayerPois reorders the caller's own list.
			layer.poiList = poiList;
			layer.dataSet = true;
		} else {
			layer.poiList = new ArrayList<ARGeoObject>();
			layer.dataSet = false;
		}

		// Initial filters run even without an observer. Position preparation, position filters and
		// projection of this one layer need one.
		layer.applyInitialFilters();

		if (observer != null) {
			prepareLayerPois(layer);
			layer.applyPositionFilters();
			doCalculation(layer);

			// The compass receives the position-filtered POIs of all layers, not only those of the
			// changed layer.
			List<ARGeoObject> list= new ArrayList<ARGeoObject>();
			for (ARLayer l: layers)
				list.addAll(l.visiblePoisAtLocation);

			if (compass != null) {
				compass.setPoiList(list);
			}

			if (projection != null) {
				projection.setLayerList(layers);
			}

		}
	}

	/* (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setAROnly(boolean)
	 */
	@Override
	public final void setAROnly(boolean arOnly) {
		this.aROnly = arOnly;
	}

	@Override
	public final void setCompass(Compass compass) {
		this.compass = compass;
		if (this.compass != null) {
			// The compass is given the current observer straight away; setObserver and the
			// location updates refresh it later.
			this.compass.setObserver(observer);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setFps(int)
	 */
	@Override
	public final void setFps(int fps) {
		// Ignored while paused, so fps keeps its old value.
		if (!paused) {
			Log.i(LOG_TAG, "Updating fps to: " + fps);

			this.fps = fps;
			// An fps of 0 throws ArithmeticException from this division; 30 gives a 33 ms period.
			this.renderIntervalMs = 1000 / fps;

			// A Timer cannot change a scheduled period, so the old timer is cancelled and a new
			// one started. This also starts a timer when none was running.
			stopRenderTask();
			startRenderTask();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setHeight(int)
	 */
	@Override
	public final void setHeight(int height) {
		// Used for the vertical scale until the next doCalculation replaces it with the projection
		// height.
		this.height = height;
	}

	/**
	 * Sets the line of sight in meters
	 *
	 * @param lineOfSightinMeters the new line of sight in meters
	 */
	public final void setLineOfSightInMeters(double lineOfSightinMeters) {

		// Position filters are re-applied to every layer, since the visible-at-location sets may
		// depend on the line of sight.
		this.lineOfSight = lineOfSightinMeters;

		if (observer != null) {
            List<ARGeoObject> list= new ArrayList<ARGeoObject>();
            for (ARLayer layer: layers) {
                layer.applyPositionFilters();
                list.addAll(layer.visiblePoisAtLocation);
            }

			if (projection != null) {
				projection.setLayerList(layers);
				// The projection receives the distance truncated to int, so 1500.7 becomes 1500,
				// while the compass gets the full double.
				projection.setLineOfSight((int) lineOfSightinMeters);
			}

			if (compass != null) {
				compass.setDistance(lineOfSightinMeters);

				compass.setPoiList(list);
			}
		}
	}

	/**
	 * Sets the observer and recalculates all layers
	 *
	 * @param observer
	 *            the new observer
	 */
	public final void setObserver(Observer observer) {
		Log.d(LOG_TAG, "setObserver called");

		// Every layer gets the new observer, and its POIs are repositioned, filtered and projected
		// right away instead of waiting for the render timer.
		this.observer = observer;


		List<ARGeoObject> positionFilteredPois = new ArrayList<ARGeoObject>();

        for (ARLayer layer: layers) {

            layer.observer = observer;
            prepareLayerPois(layer);
            layer.applyPositionFilters();
            positionFilteredPois.addAll(layer.visiblePoisAtLocation);
            doCalculation(layer);
        }

		if (projection != null) {
			projection.setObserver(observer);
			projection.setLayerList(layers);
		}

		if (compass != null) {
			compass.setObserver(observer);
			compass.setPoiList(positionFilteredPois);
		}
	}

	public final void setPitchSmoother(Smoother pitchSmoother) {
		this.pitchSmoother = pitchSmoother;
	}

	public final void setRollSmoother(Smoother rollSmoother) {
		this.rollSmoother = rollSmoother;
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setSelectedPoi(at.velrelia.ar.ARGeoObject)
	 */
	@Override
	public final void setSelectedPoi(ARGeoObject poi) {
		if (projection!= null) {
			projection.setSelectedPoi(poi);
		}
	}

	/**
	 * Sets the smoother used for the heading
	 *
	 * @param smoother the heading smoother
	 */
	public final void setSmoother(Smoother smoother) {
		// Replaces only the heading smoother; null makes onSensorChanged use the raw heading.
		this.headingSmoother = smoother;
	}

	/*
	 * (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setSmoothers(at.velrelia.ar.Smoother, at.velrelia.ar.Smoother, at.velrelia.ar.Smoother)
	 */
	@Override
	public final void setSmoothers(Smoother headingSmoother, Smoother rollSmoother, Smoother pitchSmoother) {
		this.headingSmoother = headingSmoother;
		this.rollSmoother = rollSmoother;
		this.pitchSmoother = pitchSmoother;
	}

	/* (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setUseMetrics(boolean)
	 */
	@Override
	public final void setUseMetrics(boolean useMetrics) {
	}

	/* (non-Javadoc)
	 * @see at.velrelia.ar.ARController#setWidth(int)
	 */
	@Override
	public final void setWidth(int width) {
		// Overwritten by the projection width at the start of the next doCalculation pass.
		this.width = width;
	}

	/**
	 * Changes the modifier for the view frustum sides
	 *
	 * @param xMod a factor
	 */
	public final void setXMod(double xMod) {
		// Takes effect on the next render pass, because doCalculation rebuilds the projection
		// matrix each time.
		this.xMod = xMod;
	}

	/**
	 * Changes the modifier for the view frustum top and bottom
	 *
	 * @param yMod a factor
	 */
	public final void setYMod(double yMod) {
		this.yMod = yMod;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#start()
	 */
	@Override
	public final void start() {
		// The flag prevents double registration. The magnetic sensor runs at the fastest rate and
		// the others at the UI rate; since fusion waits for both readings, the accelerometer paces
		// the output.
		if (!sensorsRegistered) {
			sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
			sensorsRegistered = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#stop()
	 */
	@Override
	public final void stop() {
		// Unregisters the same three sensors so no more callbacks arrive; start can register them
		// again.
		if (sensorsRegistered) {
			sensorManager.unregisterListener(this, orientationSensor);
			sensorManager.unregisterListener(this, magneticSensor);
			sensorManager.unregisterListener(this, accelerometerSensor);
			sensorsRegistered = false;
		}
	}
	/**
	 * Recalculates all layers and passes the results to the projection and the compass
	 *
	 */
	public final void update() {
		Log.d(LOG_TAG, "Update called");

		// Unlike setObserver and setARGeoObjectList, this does not call doCalculation; screen
		// positions are refreshed by the next render pass. It also applies each layer's post
		// filter.
		if (observer != null) {
            List<ARGeoObject> list= new ArrayList<ARGeoObject>();
            for (ARLayer layer: layers) {
                prepareLayerPois(layer);
                layer.applyPositionFilters();
                layer.applyPostFilter();
                list.addAll(layer.visiblePoisAtLocation);
            }

			if (projection != null) {
				projection.setLayerList(layers);
			}

			if (compass != null) {
				compass.setObserver(observer);
				compass.setPoiList(list);
			}
		}
	}

	/**
	 * Sets the current device orientation
	 *
	 */
	public final void updateDeviceOrientation(double roll, double pitch, double heading) {

		// These fields are the ones doCalculation reads, so calling this method directly steers
		// the projection without any sensors.
		this.roll = roll;
		this.pitch = pitch;
		this.heading = heading;

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * at.velrelia.ar.ARController#updateObserverLocation(android.location.Location)
	 */
	@Override
	public final void updateObserverLocation(Location location) {
		Log.d(LOG_TAG, "UpdateObserverLocation called");

		observerLocation = location;

		// location must be non-null. Its latitude, longitude and altitude become the shared
		// observer position that all layers and the compass see.
		observer.calculatePosition(location.getLatitude(), location.getLongitude(), location.getAltitude());

		 List<ARGeoObject> list = new ArrayList<ARGeoObject>();
         for (ARLayer layer: layers) {
             layer.setObserver(observer);
             prepareLayerPois(layer);
             layer.applyPositionFilters();
             layer.applyPostFilter();
             list.addAll(layer.visiblePoisAtLocation);
         }

		if (projection != null) {
			projection.setLayerList(layers);
		}

		if (compass != null) {
			compass.setObserver(observer);
			compass.setPoiList(list);
		}

		//magnetic declination
		float lat = (float)location.getLatitude();
		float lng = (float)location.getLongitude();
		GeomagneticField geom = new GeomagneticField(lat, lng, (float)location.getAltitude(), new Date().getTime());
		declination = geom.getDeclination();
        Log.i(LOG_TAG, "Current declination correction: " + declination);

	}

	/**
	 * Same projection as the loop body in doCalculation, but with the matrices passed in. It
	 * returns the new smallest centre distance when the POI is in view and 180 when it is not.
	 */
	private float projectPoi(Observer o, float minDistance, Matrix2 v, Matrix2 p, double xEyeMod, Matrix2 projectionMatrix, double upperBorderAngle, double lowerBorderAngle, ARGeoPoint poi) {

		double[] position = poi.getUTMCoords();		
		float inclination = poi.getInclinationToObserver(o);
		double[] observerPosition = o.positionInVector();

		double angle = inclination;

		double minAngle = MathUtils.clampAngle(lowerBorderAngle);

		if (isAngleInRange(angle, minAngle, upperBorderAngle)) {

			poi.setVisibility(true);

			// POIs without height are placed at the observer's altitude
			if (poi.getHeight() == 0.0) {
				position[2] = observerPosition[2];
			}

			position[0] -= observerPosition[0];
			position[1] -= observerPosition[1];
			position[2] -= observerPosition[2];
			double[] tmp = new double[16];
			v.transform(position, tmp);
			p.transform(new double[]{position[0], position[1], position[2], 1}, tmp);

			double[] product = new double[4];
			projectionMatrix.transform(new double[]{tmp[0], tmp[2], tmp[1], 1}, product);

			product[0] = product[0] / product[3];
			product[1] = product[1] / product[3];
			product[2] = product[2] / product[3];
			product[3] = 1;

			product[0] = product[0] * width / 2.0;
			product[1] = -product[1] * xEyeMod / 2.0f;
			product[0] = product[0] + (width / 2);
			product[1] = product[1] + (height / 2);

			double xOffset = product[0];
			double yOffset = product[1];

			poi.setOffset((float) xOffset, (float) yOffset);

			float absXOff = Math.abs((float)(xOffset-this.width/2));
			if (absXOff < minDistance)
			{
				minDistance = absXOff;
				focusedObject = poi;
			}

		} else {
			poi.setVisibility(false);
			minDistance = 180f;
		}

		return minDistance;
	}

	private List<ARGeoObject> prepareLayerPois(ARLayer layer) {
		// first step: calculate the x,y,z coordinates of the POIs
		if (observer != null) {
			observer.positionInVector();

			for (ARGeoObject poi : layer.poiList) {
				// Each POI computes its own position before the list is sorted, because sorting
				// compares inclinations to the observer.
				poi.calculateGeoPosition();
			}

			// Sorts ascending by inclination to the observer, which sets the tie-break order for
			// focus selection in doCalculation.
			if (layer.poiList.size() > 0)
				Collections.sort(layer.poiList, new InclinationComparator());

		} else {
			// Without an observer nothing is computed and an empty list is returned.
			return new ArrayList<ARGeoObject>();
		}

		return layer.poiList;
	}

	private void setProjection(Projection projection) {
		this.projection = projection;
		// Links the projection back to this controller and gives it the current observer and line
		// of sight.
		this.projection.setAR(this);
		this.projection.setObserver(observer);
		this.projection.setLineOfSight(lineOfSight);
	}
	
	private static boolean isAngleInRange(double angle, double minAngle, double maxAngle) {
	    // When max is at least min, the range is a plain interval. Otherwise the window wraps past
	    // 360: with min 315 and max 45, 350 passes (350 <= 405), 20 passes (20 <= 45), and 100
	    // fails.
	    if (maxAngle >= minAngle) {
	    	return angle <= maxAngle && angle >= minAngle;
	    } else {
	    	if (angle >= minAngle) {
        		return angle <= 360 + maxAngle;
        	} else {
        		return (angle <= minAngle) && (angle <= maxAngle);
        	}
	    }
	}
	
	private void startRenderTask()
	{
        // A daemon Timer does not keep the process alive. schedule with a period runs each pass
        // renderIntervalMs after the previous one, starting immediately, and the field is
        // overwritten, so callers stop any old timer first.
        renderTimer = new Timer(true);
        RenderTask renderTask = new RenderTask();
        renderTimer.schedule(renderTask, 0, renderIntervalMs);
	}

	private void smoothOrientation(double roll, double pitch, double heading)
	{
		// Exponential moving average with weight 0.1: from 0, two samples of 10 give 1.0 and then
		// 1.9.
		final double COEFF = 0.1;
		final double ICOEFF = 1.0 - COEFF;
		smoothedRoll = roll * COEFF + smoothedRoll * ICOEFF;
		smoothedPitch = pitch * COEFF + smoothedPitch * ICOEFF;
		smoothedHeading = heading * COEFF + smoothedHeading * ICOEFF;	
	}

    private void calculateEnabledLayers() {
        // The layers lock is held for the whole pass, so layers cannot be added or removed while
        // they are being projected.
        synchronized (layers) {
            for (ARLayer layer: layers) {
                if (layer.enabled) {
                    layer.applyPostFilter();

                    doCalculation(layer);
                }
            }
        }
    }

    /**
     * Calls every registered listener under the listeners lock with the current angles.
     */
    private void notifyOrientationChanged() {
        synchronized (listeners) {
            for (ARListener listener : listeners) {
                listener.orientationChanged(roll, pitch, heading);
            }
        }
    }

    /**
     * Calls every registered listener under the listeners lock with the current mode.
     */
    private void notifyModeChanged() {
        synchronized (listeners) {
            for (ARListener listener : listeners) {
                listener.modeChanged(currentMode);
            }
        }
    }

    private void stopRenderTask()
	{
		if (renderTimer != null)
		{
			// cancel stops future runs and purge drops the cancelled task. Nulling the field lets
			// resume see that no timer is running.
			renderTimer.cancel();
			renderTimer.purge();
			renderTimer = null;
		}
	}


	/**
	 * Inner class, so it compares inclinations against the controller's current observer field.
	 */
	final class InclinationComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			ARGeoObject p1 = (ARGeoObject) o1;
			ARGeoObject p2 = (ARGeoObject) o2;
			return inclinationDifference(p1, p2);
		}

		
		/**
		 * The inclinations are compared directly, so only POIs with exactly equal inclinations
		 * compare as equal.
		 */
		private int inclinationDifference(
				ARGeoObject p1,
				ARGeoObject p2) {
			return Float.compare(p1.getInclinationToObserver(observer), p2
					.getInclinationToObserver(observer));
		}
	}

	public class RenderTask extends TimerTask {

        protected RenderTask() {
        }

        @Override
        public synchronized void run() {
            // Runs on the timer thread: each enabled layer is post-filtered and projected with the
            // latest stored angles.
            calculateEnabledLayers();

			frameCount++;
			long now = new Date().getTime();
			long delta = now - lastFpsTime;
			// Logs the average rate once per window longer than a second: 16 frames in 1050 ms
			// gives about 15.24 fps. The counter and window start then reset.
			if (delta > 1000)
			{
                float avgFps = frameCount * 1000.0f / (float)delta;
                Log.i("Framerate SW", "+++ FPS: " + avgFps + " (" + frameCount + " frames in " + delta + " ms)");
                lastFpsTime = System.currentTimeMillis();
				frameCount = 0;
			}

			Thread.yield();
		}
	}    
}
