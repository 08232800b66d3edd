package at.velrelia.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.util.Log;

import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.opengl.GLRenderer;
import at.velrelia.ar.util.MathUtils;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This Class controls the sensor data and passes the resulting orientation
 * to the GL camera and the registered listeners.
 * 
 */
public final class ARControllerGL implements SensorEventListener, ARController {

  public static final boolean USE_ECEF = false;

  /**@var LOG_TAG logtag
   */
  private static final String LOG_TAG = "OpenGLTransformer";
  
  /**@var sensorManager handles the sensors
   */
  private SensorManager sensorManager;

  /**@var magneticSensor contains magnetic sensor data
   */
  private Sensor magneticSensor;

  /**@var accelerometer contains accelerometer data
   */
  private Sensor accelerometer;

  /**@var orientationSensor contains orientation data returned by sensormanager
   */
  private Sensor orientationSensor;
  /**@var azimuthSmoother smoother object for floating point average
   */
  private Smoother azimuthSmoother = null;
  /**@var rollSmoother smoother object for floating point average
   */
  private Smoother rollSmoother = null;
  /**@var pitchSmoother smoother object for floating point average
   */
  private Smoother pitchSmoother = null;
  /**@var inclinationComparator compares POI inclination values
   */
  private InclinationComperator inclinationComparator;

  private boolean aROnly;
  /**@var rotationMatrix contains current rotation matrix
   */
  private float[] rotationMatrix = new float[16];
  
  private float[] remappedMatrix = new float[16];
  
  private float[] inclinationMatrix = new float[16];

  /**@var orientationAngles Contains current Azimuth, Pitch, Roll values
   */
  private float[] orientationAngles = new float[3];
  
  private float[] magneticValues = new float[3];
  
  private float[] accelerometerValues = new float[3];
  
  private float[] orientationValues = new float[3];

  /**@var azimuth Azimuth value
   */
  private double azimuth;
  /**@var pitch pitch value
   */
  private double pitch;
  /**@var roll roll value
   */
  private double roll;
  /**@var paused defines if state is paused or running 
   */
  private boolean paused;

  /**@var observerLocation saves current observer position
   */
  private Location observerLocation;

  /**@var lineOfSight line of sight in meters
   */
  private double lineOfSight;

  private Compass compass;
  
  private List<ARLayer> layers = new ArrayList<ARLayer>();

  private boolean listening = false;
  
  // shows if new value for magnetic field was delivered by sensor
  private boolean magneticUpdated;

  private List<ARListener> listeners;
  /**
   * Daemon timer, so a pending render task does not keep the process alive.
   */
  private Timer timer = new Timer(true);
  
  private Projection projection;
  private ARMode mode;
  
  // fps value
  private int frameRate;
  
  private double xMod = 2.1445;
		  
  private int width = 480;
  private int height = 320;
  
  private double yMod = 0.83;
  private double declination = 0.0d;
  private Context context;
  private GLRenderer renderer;
  private GLCamera camera;
  GLSurfaceView glView;
  
  private ARGeoObject selectedObject;

  // roll value delivered by the orientation sensor
  private float tiltAngle;
  

  /**
   * Sets up the GL renderer and camera and starts the render timer.
   * 
   * @param context: window linked to the current object
   */
  public ARControllerGL(Context context) {
    if (context == null) {
      throw new NullPointerException("Context may not be null!");
    }
    this.context = context;
    this.inclinationComparator = new InclinationComperator();
    listeners = new ArrayList<ARListener>();

    // initalize GLRenderer
    renderer = new GLRenderer(context);
    camera = new GLCamera();
    camera.addObserver(renderer);

    RenderTask task = new RenderTask();
    // Requests a GL frame every 250 ms, which is four renders per second.
    timer.schedule(task, 0, 250);
  }
  
  /**
   * Sorts the POIs of the given layer by inclination relative to the camera.
   */
  private List<ARGeoObject> sortedPoiList(ARLayer layer) {
    // Sort POI list by inclination.
    List<ARGeoObject> result;
    if (camera == null) {
      result = new ArrayList<ARGeoObject>();
    } else {
      // Sorts the layer's own list in place and returns that same list; empty lists skip the sort.
      if (layer.poiList.size() > 0) {
        inclinationComparator.setObserver(camera);
        Collections.sort(layer.poiList, inclinationComparator);
      }
      result = layer.poiList;
    }
    return result;
  }

  /**
   * fires an update event to all registered listener to update the orientation values
   */
  private void notifyOrientationListeners() {
    // Iteration holds the list lock so addARListener and removeListener cannot change the list
    // mid-loop.
    synchronized (listeners) {
      final Iterator<ARListener> iterator = listeners.iterator();

      while (iterator.hasNext()) {
        final ARListener listener = iterator.next();
        listener.orientationChanged(roll, pitch, azimuth);
      }
    }
  }

  /**
   * fires an update event to all registered listener to update the mode (AR, map) values
   */
  private void notifyModeListeners() {
    synchronized (listeners) {
      final Iterator<ARListener> iterator = listeners.iterator();

      while (iterator.hasNext()) {
        final ARListener listener = iterator.next();
        listener.modeChanged(mode);
      }
    }
  }
  
  /**
   * Method to initialize POIs when all other components are loaded
   */
  private void updateLayerPois() {
    Log.i(LOG_TAG, "Initialize POIs in layer");
    renderer.setLayers(layers);
    Log.i(LOG_TAG, "Finished init renderer");
    if(compass != null) {
      List<ARGeoObject> overlays = new ArrayList<ARGeoObject>();
      for(ARLayer lay : layers) {
        overlays.addAll(lay.poiList);
      }
      compass.setPoiList(overlays);
    }
  }

  @Override
  public final void addARGeoObjectList(final ARLayer layer, final List<ARGeoObject> poiList) {
    synchronized (layers) {
      // Throws IllegalArgumentException for a layer not obtained through getLayer.
      if (!layers.contains(layer)) {
        throw new IllegalArgumentException("Layer " + layer.name + " not known");
      }
      if (poiList != null) {
        // Appends to the existing list; a null list instead discards all POIs of the layer.
        layer.poiList.addAll(poiList);
        layer.hasPois = true;
      } else {
        layer.poiList = new ArrayList<ARGeoObject>();
        layer.hasPois = false;
      }
      updateLayerPois();
    }
  }

  /**
   * unregisters the sensor listeners and releases the sensor manager.
   */
  public final void disableAutomaticUpdate() {
    if (listening && sensorManager != null) {
      sensorManager.unregisterListener(this, orientationSensor);
      sensorManager.unregisterListener(this, magneticSensor);
      sensorManager.unregisterListener(this, accelerometer);
      listening = false;
    }
    // Cleared even when not listening, so start() registers nothing until enableAutomaticUpdates()
    // runs again.
    sensorManager = null;
  }

  @Override
  public final void enableAutomaticUpdates() {
    // Only looks the sensors up; they are registered in start().
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
  }

  /*
   * basic methods called automatically by System
   */

  public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    // we don't need the implementation just yet, so we do-nothing
  }


  /**
   * Checks if there are any changes on the registered sensors -> recalculates as soon as
   * there are changes on the output of the sensors.
   * 
   * @param event SensorEvent which is pushed by the system
   */
  @Override
  public final void onSensorChanged(final SensorEvent event) {
	switch ( event.sensor.getType() ) {
		  case Sensor.TYPE_ACCELEROMETER:
			  for ( int i =0; i < 3; i++ ) {
				  accelerometerValues[i] = event.values[i];
			  }
			  break;
		  case Sensor.TYPE_MAGNETIC_FIELD:
			  for ( int i =0; i < 3; i++ ) {
				  magneticValues[i] = event.values[i];
			  }
			  magneticUpdated = true;
			  break;
		  case Sensor.TYPE_ORIENTATION:
			  for ( int i =0; i < 3; i++ ) {
				  orientationValues[i] = event.values[i];
			  }
			  // values[2] of the orientation sensor is the roll in degrees; it selects map or AR
			  // mode below.
			  tiltAngle = orientationValues[2];
			  break;
	  } 
	  // Both arrays are assigned only at declaration and are never null, so the gate is
	  // magneticUpdated: the matrix is rebuilt only after a new magnetic reading.
	  if ( magneticValues != null && accelerometerValues != null && magneticUpdated ) {
		  magneticUpdated = false;
		  SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
		  boolean modeChanged = false;
		  // Roll strictly between -20 and 20 degrees counts as lying flat; exactly 20 or -20
		  // counts as upright.
		  if ( tiltAngle > -20 && tiltAngle < 20) { // device flat
			  if ( mode != ARMode.map ) {
				  mode = ARMode.map;
				  modeChanged = true;
			  }
			  // Flat device: axes remapped so the angles describe a top-down map view.
			  SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
		  } else { // device upright
			  if ( mode != ARMode.AR) {
				  mode = ARMode.AR;
				  modeChanged = true;
			  }
			  // Upright device: axes remapped so the angles describe the view through the back
			  // camera.
			  SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remappedMatrix);
		  }
		  SensorManager.getOrientation(remappedMatrix, orientationAngles);
		  pitch = (float)CoordinateConverter.rad2deg(orientationAngles[1]);
		  if(azimuthSmoother != null) {
		      azimuth = azimuthSmoother.average(CoordinateConverter.rad2deg(orientationAngles[0]));
	      } else {
	          azimuth = CoordinateConverter.rad2deg(orientationAngles[0]);
	      }
		  // Declination is degrees east of true north, so adding it turns the magnetic heading
		  // into a true heading; with azimuth 100 and declination 4 the input is 104.
		  azimuth = MathUtils.clampAngle(azimuth+declination);
	      if(rollSmoother != null) {
	          // Roll sign is inverted before it reaches the camera and the listeners.
	          roll = (float) rollSmoother.average(CoordinateConverter.rad2deg((orientationAngles[2]) * (-1)));
	      } else {
	          roll    = CoordinateConverter.rad2deg((orientationAngles[2]) * (-1));
	      }
	      if(pitchSmoother != null) {
	          pitch = (float) pitchSmoother.average(CoordinateConverter.rad2deg(orientationAngles[1]));
	      } else {
	          pitch  = CoordinateConverter.rad2deg(orientationAngles[1]);
	      }
	      if(compass != null) {
	        compass.setHeading(azimuth);
	      }
	      
	      // calculate the new view direction of the camera
	      camera.calculateViewVector(roll, pitch, azimuth); 
	   // inform listener
	      if ( modeChanged ) {
	    	  // Mode changes are reported even while paused; orientation updates are not.
	    	  synchronized(listeners) {
	    		  final Iterator<ARListener> iterator = listeners.iterator();

	    		  while (iterator.hasNext()) {
	    			  final ARListener listener = iterator.next();
	    			  listener.modeChanged(mode);
	    		  }
	    	  }
	      }
	      if(!paused) {
	        synchronized(listeners) {
	          final Iterator<ARListener> iterator = listeners.iterator();
	             
	          while (iterator.hasNext()) {
	            final ARListener listener = iterator.next();
	            listener.orientationChanged(roll, pitch, azimuth);
	          }
	        }
	      }
		  
	  }
  }

  public final void start() {
    if(!listening) {
      // Without a prior enableAutomaticUpdates() call, listening stays false and no sensor events
      // arrive.
      if (sensorManager != null) {
        sensorManager.registerListener(this, magneticSensor,
            SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, accelerometer,
            SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, orientationSensor,
            SensorManager.SENSOR_DELAY_UI);
        listening = true;
        Log.i(LOG_TAG, "Listeners registered");
      }
    }
    // A new Timer is needed each time because stop() cancels the old one, and a cancelled Timer
    // cannot schedule tasks.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer(true);
    RenderTask task = new RenderTask();
    timer.schedule(task, 0, 250);
  }

  public final void stop() {
    if (listening) {
      if (sensorManager != null) {
        sensorManager.unregisterListener(this, orientationSensor);
        sensorManager.unregisterListener(this, magneticSensor);
        sensorManager.unregisterListener(this, accelerometer);
        listening = false;
      }
    }
    // The null check lets stop() run twice without failing.
    if(timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  public final void pause() {
    paused = true;
    renderer.pause();
  }
  
  public final void resume() {
    paused = false;
    renderer.resume();
  }
  
  public final void updateObserverLocation(final Location observerLocation) {
    // The location must not be null; the camera position and the declination are both derived from
    // it.
    this.observerLocation = observerLocation;
    camera.calculatePosition(observerLocation.getLatitude(),
        observerLocation.getLongitude(), observerLocation.getAltitude());
    // update magnetic declination for new position
    declination = new GeomagneticField((float)observerLocation.getLatitude(), (float)observerLocation.getLongitude(),
            (float)observerLocation.getAltitude(), new Date().getTime()).getDeclination();
    Log.i(LOG_TAG, "Current declination correction: " + declination);
  }

  @Override
  public final Location getLocationObserver() {
    return observerLocation;
  }

  /**
   * adds the object of the implementing class as listener for parameters produced
   * by the api. Those are orientation and mode changes.
   * 
   * @param listener
   *            the listener object of the class to receive parameters
   */
  public final void addARListener(final ARListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /**
   * @param listener
   *            removes a listener object from the list.
   */
  public final void removeListener(final ARListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
  
  public final GLRenderer getGLRenderer() {
    return renderer;
  }
  
  public final GLCamera getGlCamera() {
    return camera;
  }

  /**
   * 
   * @param mod AV value
   */
  public final void setYMod(final double mod) {
    yMod = mod;
  }

  public final double getYMod() {
    return yMod;
  }

  /**
   * 
   * @param mod AV value
   */
  public final void setXMod(final double mod) {
    xMod = mod;
  }

  public final double getXMod() {
    return xMod;
  }
  
  public final void setWidth(final int width) {
  	this.width = width;
  }
  
  public final void setHeight(final int height) {
  	this.height = height;
  }
  
  /**
   * Takes a {@link Bitmap} representation of openGL buffer.
   * Hardware accessed buffers often deliver false color values, which need to be corrected.
   */
  public final Bitmap getRenderBitmap() {
    // The frame buffer is read as width times height pixels, so width and height must match the GL
    // surface.
    int pixels[] = renderer.getFrameBuffer();
     
    // create from pixel color int array, which 
    // we have to flip vertically - stride has to be negative
    Bitmap bitmap = Bitmap
            .createBitmap(width,
                    height,
                    Bitmap.Config.RGB_565);
    // Starting at the last row (offset width * (height - 1)) with stride -width flips the image
    // vertically; with 480x320 the offset is 153120.
    bitmap
            .setPixels(pixels,
            		width * (height - 1),
            		-width,
                    0, 0,
                    width,
                    height);
    
    // swap red and blue channels
    int i = 0;
    // RGB_565 uses two bytes per pixel, so one short per pixel holds the whole bitmap.
    short sPixels[] = new short[width * height];
     
    ShortBuffer sb = ShortBuffer.wrap(sPixels);
    bitmap.copyPixelsToBuffer(sb);
    for (i = 0; i < sPixels.length; ++i) {
       short v = sPixels[i];
       // Moves bits 0-4 to bits 11-15 and bits 11-15 to bits 0-4 and keeps bits 5-10, so 0xF800
       // becomes 0x001F.
       sPixels[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
    }
    // copyPixelsToBuffer advanced the buffer position; without the rewind copyPixelsFromBuffer
    // would start at the end.
    sb.rewind();
    bitmap.copyPixelsFromBuffer(sb);
    
    return bitmap;
  }

  @Override
  public final List<ARGeoObject> getVisibleARObjects() {
    return null;
  }

  public final void setUseMetrics(final boolean bUseMetrics) {
    renderer.setUseMetrics(bUseMetrics);
  }

  public final ARGeoObject getFocusedObject() {
    return getGLRenderer().getFocusedObject();
  }

  public final void setLineOfSightInMeters(final double lineOfSight) {
    if(projection != null) {
      projection.setLineOfSight(lineOfSight);
    }
    if(compass != null) {
      compass.setDistance(lineOfSight);
    }
  }

  public final int getFps() {
    return 30;
  }

  public final void setFps(final int fps) {
  }

@Override
public final void setSmoothers(final Smoother azimuthSmoother, final Smoother rollSmoother, final Smoother pitchSmoother) {
      this.azimuthSmoother = azimuthSmoother;
      this.rollSmoother = rollSmoother;
      this.pitchSmoother = pitchSmoother;
  }

  @Override
	public final void setSelectedPoi(ARGeoObject selectedObject) {
  }	
	
  @Override
  public final void setCompass(Compass compass) {
    this.compass = compass;
  }

  @Override
  public final List<ARLayer> getLayers() {
    return this.layers;
  }
  
  @Override
  public final ARLayer getLayer(String name) {
    // Layers are matched by name, so two getLayer calls with the same name return the same layer.
    for(ARLayer lay : layers) {
      if(lay.name.equals(name)) {
        return lay;
      }
    }
    ARLayer lay = new ARLayer(name);
    lay.setObserver(camera);
    layers.add(lay);
    return lay;
  }

  @Override
  public final void removeLayer(ARLayer layer) {
    synchronized(layers) {
      layers.remove(layer);
      updateLayerPois();
    }
  }

  @Override
  public final void setARGeoObjectList(final ARLayer layer, final List<ARGeoObject> poiList) {
    synchronized (layers) {
      if (!layers.contains(layer)) {
        throw new IllegalArgumentException("Layer " + layer.name + " not known");
      }
      if (poiList != null) {
        // Stores the caller's list itself, so later addARGeoObjectList calls and the sort below
        // change that same list.
        layer.poiList = poiList;
        layer.hasPois = true;
      } else {
        layer.poiList = new ArrayList<ARGeoObject>();
        layer.hasPois = false;
      }
      // Positions are updated before sorting and visibility checks, which depend on them.
      layer.updatePositions();
      if (camera != null) {
        Log.i(LOG_TAG, "Sorting by inclination");
        sortedPoiList(layer);
        layer.updateVisiblePois();
        List<ARGeoObject> visible = new ArrayList<ARGeoObject>();
        for (ARLayer lay : layers) {
          visible.addAll(lay.visiblePoisAtLocation);
        }
        if (compass != null) {
          compass.setPoiList(visible);
        }
        if (projection != null) {
          projection.setLayerList(layers);
        }
        updateLayerPois();
      }
    }
  }
  
  
  public class RenderTask extends TimerTask {
    private ARControllerGL controller;

    protected RenderTask() {
      controller = ARControllerGL.this;
    }

    @Override
    public void run() {
      // No render is requested until setGlView has been called.
      if (controller.glView != null) {
        controller.glView.requestRender();
      }
    }
  }

  public final void setGlView(final GLSurfaceView glView) {
    this.glView = glView;
  }

@Override
public final void setAROnly(boolean aROnly) {
}

	public final void setProjection(Projection projection) {
	  this.projection = projection;
	  // A null projection throws a NullPointerException here.
	  this.projection.setObserver(camera);
	}

	@Override
	public final Observer getObserver() {
      return getGlCamera();
	}

	@Override
	public final Projection getProjection() {
	  return null;
	}

}
