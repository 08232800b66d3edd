package at.velrelia.ar.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Process;
import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARLayer;

import java.nio.IntBuffer;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class implements the central rendering logic. It iterates through all
 * available AR_Layers and draws their content.
 */
public class GLRenderer implements GLSurfaceView.Renderer, Observer {
	/** Tag for logger. */
	private static final String TAG = "GLRenderer";
	/**
	 * Field indicating whether certain GLES features should be initilzed.
	 */
	private static boolean enableGlHints = true;
    /** Use matched height? default == FALSE */
    public static boolean USE_HEIGHT_MATCHING = false;
    /** Use height delivered by webservice? default == FALSE */
    public static boolean USE_WS_HEIGHT = false;
	/** Boolean flag storing whether to use rocket mode. Initialize always false*/
	private boolean rocketMode = false;
	/** field storing frame count. */
	private int frameCount;
	/** field storing timestamp. */
	private long lastFpsTime = System.currentTimeMillis();
	/** factor the current height is being scaled to during rocketing. */
	private float heightScale = 1.0f;
	/** field for threshold value. Scaling continues if distance to target > heightThreshold.. */
	private float heightThreshold = 50.0f;
	/** Unused boolean. */
	private boolean unusedFlag;
	/** Indicator if renderer is paused. */
	private boolean paused = false;
	/** Camera containing all relevant data for perspective calculations. */
	private GLCamera camera;
	/** All layers available for drawing. */
	private volatile List<ARLayer> layers;

	/**  OpenGl context. */
	private GL10 gl;
	/**  Context in system. */
	private Context context;

	/** Field storing the current focused object. */
	private ARGeoObject focusedObject;

	/** Boolean flag storing the measurement units. */
	private boolean useMetrics;

	/**  Buffer for unused Ids. */
	private int[] unusedIds;
	/**  Buffer for pixels. */
	private IntBuffer unusedBuffer;
	/**  Variable with width. */
	private int unusedWidth;
	/**  Variable with height. */
	private int unusedHeight;


	/**
	 * Constructor. NO default constructor, Context needed inside.
	 * 
	 * @param context
	 *            Activity context.
	 */
	public GLRenderer(Context context) {
		this.context = context;
		
	}
	
	/**
	 * @return the current focused object.
	 */
	public synchronized ARGeoObject getFocusedObject() {
		return focusedObject;
	}

	/**
	 * @return always null.
	 */
	public int[] getFrameBuffer() {

		return null;
	}

	/**
	 * Returns the GL10 instance.
	 * 
	 * @return the OpenGl10.
	 */
	public GL10 getGL() {
		return gl;
	}

	/**
	 * Method called by the Android SDK whenever it is time to draw the next
	 * frame.
	 * 
	 * @param gl
	 *            the OpenGL context.
	 **/
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		// Nothing is drawn until setLayers and a camera update have both happened, or while
		// paused.
		if (layers == null || camera == null || paused) {
			// do nothing in such cases
			return;
		}

		this.gl = gl;
		float xpos;
		float zpos;
		float followHeight;

		// Clears the color and depth buffers. 
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glLoadIdentity();
		// The eye sits at the origin looking down -z with y up, and the world is rotated around
		// it.
		GLU.gluLookAt(gl, 0, 0, 0, 0, 0, -1, 0.0f, 1.0f, 0.0f);

		// These act on vertices in reverse order: heading about y first, then pitch about x, then
		// roll about z. Changing the order changes the view.
		gl.glRotatef(-camera.getRoll(), 0, 0, 1);
		gl.glRotatef(camera.getPitch(), 1, 0, 0);
		gl.glRotatef((float) camera.getHeading(), 0, 1, 0);


		// calculate the camera height depending on rocket mode
		followHeight = camera.getDeltaY();

        // Height source priority: matched height, then webservice height, then the camera's
        // deltaY.
        if (USE_HEIGHT_MATCHING) {
            followHeight = camera.getMatchedYpos();
        } else if (USE_WS_HEIGHT) {
            followHeight = camera.getWebserviceYpos();
        }

		// This uses the scale from the previous frame; the rocket step below only affects the next
		// frame.
		followHeight = followHeight * heightScale;

		if (rocketMode) {
			// during rocketing the height scale is
			// continuously increased.
			if (followHeight * heightScale > (followHeight - heightThreshold)) {
				// Grows by 0.005 per frame, about 0.3 per second at 60 frames per second.
				heightScale += 0.005f;
			}
		} else {
			// when rocket is deactivated, the height scale is
			// continuously decreased.
			if (heightScale > 1) {
				// Decays in steps of 0.005 while above 1.
				heightScale -= 0.005;
			}
		}

		xpos = camera.getDeltaX();
		zpos = camera.getDeltaZ();


        // Moves the world by the camera offsets so the observer stays at the origin.
        gl.glTranslatef(xpos, followHeight, zpos);
		// Reset every frame; it stays null when no layer reports a focused object.
		focusedObject = null;

		// Locks the same list object that setLayers locks.
		synchronized (layers) {
			// draw all layers
			try {
				float bestAngle = Float.POSITIVE_INFINITY;
	            for (ARLayer layer : layers) {
                    try {    
                    	layer.setUseMetrics(useMetrics);
                        layer.drawLayer(gl, camera, context); 
                        // check if layer has a focused object which is more focused than other objects
                        ARGeoObject object =  layer.getFocusedObject();
                        if ( object != null) {
                        	// Among the layers' focused objects, the one with the smallest
                        	// inclination to the observer wins.
                        	float angle = object.getInclinationToObserver(camera);
                        	if ( Math.abs(angle) < bestAngle) {
                            	bestAngle = Math.abs(angle); 
                            	focusedObject = object;
                            }
                        }                        
                    } catch (Exception e) {
                            // A failing layer is logged and skipped, and the other layers still
                            // draw.
                            Log.w(TAG, "### Failed to draw layer: " + layer.getName(), e);
                    }
	            }				
			} catch (Exception e) {
                Log.w(TAG, "### Failed iterating trough layer list", e);
            }
		}		

		frameCount++;

		long timeDelta = System.currentTimeMillis() - lastFpsTime;
		// Logs the average over windows longer than 5 seconds: 300 frames in 5000 ms gives 60.0.
		if (timeDelta > 5000) {
			float fps = ((float) (frameCount * 1000)) / ((float) timeDelta);
			Log.i("Framerate", "+++ FPS: " + fps + " (" + frameCount + " frames in " + timeDelta + " ms)");
			lastFpsTime = System.currentTimeMillis();
			frameCount = 0;
		}

	}

	/**
	 * Method called by the Android SDK when the surface changes, for example
	 * when the device starts to be oriented in the other direction.
	 * 
	 * @param gl
	 *            the OpenGL Context.
	 * @param width
	 *            the new width of the surface.
	 * @param height
	 *            the new height of the surface.
	 **/
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG, "Aspect: " + width + "/" + height);
		// A height of 0 would divide by zero in the aspect ratio.
		if (height == 0) {
			// prevent a divide by zero
			height = 1;
		}

		// Sets the current view port to the new size.
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// 36 degrees vertical field of view, with the near plane at 1 and the far plane at 100000
		// world units.
		GLU.gluPerspective(gl, 36.0f, ((float) width / (float) height), 1f, 100000.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		
		if ( layers != null) {
			synchronized (layers) {
				try {
					for (ARLayer layer : layers) {
					    try {
					            // Layers are prepared again with the context of the changed
					            // surface.
					            layer.prepareLayer(gl, camera, context);
					    } catch (Exception e) {
					            Log.w(TAG, "### Failed to draw layer: " + layer.getName(), e);
					    }
					}
				} catch (Exception e) {
				    Log.w(TAG, "### Failed iterating trough layer list", e);
				}
			}
		}
	}

	/**
	 * Method will be called by the Android SDK when the
	 * {@link GLSurfaceView} is created.
	 * 
	 * @param gl
	 *            the OpenGL context.
	 * @param config
	 *            the configuration.
	 **/
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (enableGlHints) {
			gl.glEnable(3155);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		}
		
		if ( layers != null) {
			synchronized (layers) {
				try {
					for (ARLayer layer : layers) {
					    try {
					            layer.prepareLayer(gl, camera, context);
					    } catch (Exception e) {
					            Log.w(TAG, "### Failed to draw layer: " + layer.getName(), e);
					    }
					}
				} catch (Exception e) {
					Log.w(TAG, "### Failed iterating trough layer list", e);
				}
			}
		}
		
    	// Raises the GL thread's priority to display level.
    	Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
	}

	/**
	 * pause this renderer.
	 */
	public void pause() {
		this.paused = true;
	}

	/**
	 * Resume rendering.
	 */
	public void resume() {
		this.paused = false;
	}

	/**
	 * Sets the layers which are to be drawn by this renderer.
	 * 
	 * @param layers
	 *            the layers.
	 */
	public void setLayers(List<ARLayer> layers) {
		// register the characters used by the distance labels
		
		GLTextureFactory.getInstance().registerLabel("()1234567890,mift");
		// Locks the passed list before it is stored. If registration or model creation throws, the
		// field keeps its previous layers.
		synchronized (layers) {
			// Register all labels
			Log.i(TAG, "Registering labels");
			for (ARLayer glLayer : layers) {
				for (ARGeoObject poi : glLayer.visiblePoisAtLocation) {
					GLTextureFactory.getInstance().registerLabel(poi.getName());
				}	
			}				
			Log.i(TAG, "Registering labels complete");
			
			Log.i(TAG, "Creating vertex models");
			for (ARLayer glLayer : layers) {
				for (ARGeoObject poi : glLayer.visiblePoisAtLocation) {
					poi.createVertexModels();
				}	
			}				
			Log.i(TAG, "Creating vertex models complete");
			// only set the layers, if the loading did not generate an error
			this.layers = layers;
		}		
		
	}

	/**
	 * Sets the metrics usage.
	 * 
	 * @param useMetrics
	 *            boolean indicating that metrics should be used.
	 */
	public void setUseMetrics(boolean useMetrics) {
		this.useMetrics = useMetrics;
	}

	/**
	 * Changes selection mode to opposite mode at each click event.
	 **/
	public void toggleRocket() {
		rocketMode = !rocketMode;
	}

	/**
	 * Called by an observed {@link GLCamera} to notify
	 * the renderer thread, that a new camera value is available. The new value
	 * is then taken into account the next time, the rendering routine will be
	 * called by the Android SDK.
	 * 
	 * @param observable
	 *            the Observable. Not relevant.
	 * @param data
	 *            the Camera to store for use in rendering.
	 **/
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof GLCamera) {
			// The camera comes from the data argument, not from the observable itself.
			camera = (GLCamera) data;
		}
	}

}
