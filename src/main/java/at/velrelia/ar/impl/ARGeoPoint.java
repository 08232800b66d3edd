package at.velrelia.ar.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import at.velrelia.ar.CoordinateConverter;
import at.velrelia.ar.Observer;
import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.opengl.GLDrawable;
import at.velrelia.ar.opengl.GLLabel;
import at.velrelia.ar.opengl.GLRenderer;
import at.velrelia.ar.opengl.GLTextureFactory;
import at.velrelia.ar.util.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * 3D object used by the augmented reality renderer.
 * It is a plane that is mapped with a texture which differs depending on the category type of the object (e.g. history).
 * It needs to be prepared with createVertexModels to fill an array of points, texture coordinates and indices.
 */
public class ARGeoPoint extends AbstractARGeoObject implements GLDrawable {

	/**
	 * View range used to scale the plane and its label by distance.
	 */
	private static float VIEW_RANGE = 200; // view range

	private boolean posChanged;
	private double[] utmCoords = null;
	private double distanceToObserver;
	private float height = 40; //default value 40
	private float width = 40; //default value 40
	private Object lastObserverPosition;
	
	private float offsetX;
	private float offsetY;
	private double latitude;
	private double longitude;
	private double altitude;
	private float worldX;
	private float worldY;
	private float worldZ;
	private float scale;
	private GLLabel label;
	private int textureIds[] = new int[1]; // Array for 1 texture-pointer
	private boolean textureLoaded = false; // Flag to check texture loading
	private boolean prepared = false;
	private float vertexData[];
	private boolean selected;
	private boolean visible;
	private FloatBuffer vertexBuffer;
	private ByteBuffer indexBuffer;
	private FloatBuffer texCoordBuffer;

	private static final String TAG = "ARGeoPoint";
	/**
	 * Two triangles, 0-1-3 and 0-3-2, cover the quad. Both are clockwise seen from +z, matching
	 * glFrontFace(GL_CW) in draw.
	 */
	private static final byte INDICES[] = { 0, 1, 3, 0, 3, 2};
	/**
	 * One (s,t) pair per vertex, in vertex order. t is 0 on the top vertices, so the first bitmap
	 * row lies on the top edge; s runs from 1 on the left vertices to 0 on the right.
	 */
	private static final float [] TEX_COORDS = { 1, 1, 1, 0, 0, 1, 0, 0 };

	/**
	 * Constructor for a new geospatial point.
	 * The points height and width defaults to 40.
	 * Sets latitude, longitude and altitude after creating instance.
	 */
	private ARGeoPoint(double lat, double lon, double alt) {
		this();
		latitude = lat;
		longitude = lon;
		altitude = alt;
	}

	/**
	 * Constructor for a new geospatial point.
	 * The points height and width defaults to 40.
	 * Sets latitude, longitude, altitude, name and category.
	 */
	public ARGeoPoint(double lat, double lon, double alt, String name, String category) {
		super(name, category);
		latitude = lat;
		longitude = lon;
		altitude = alt;
	}

	/**
	 * Constructor for a new geospatial point.
	 * The points height and width defaults to 40.
	 * Initializes default values for members before instance is created.
	 */
	public ARGeoPoint() {
		super();
		distanceToObserver = 0;
		latitude = 0;
		longitude = 0;
		altitude = 0;
	}

	/**
	 * Horizontal offset of the point.
	 * @return offset x
	 */
	public final float getOffsetX() {
		return offsetX;
	}

	/**
	 * Vertical offset of the point.
	 * @return offset y
	 */
	public final float getOffsetY() {
		return offsetY;
	}
	 
	/**
	 * Calculates the object's scaling factor.
	 */
	private static float computeLabelScale(float distance, float upperbound, float lowerbound) {
		// With draw passing far as upperbound and near as lowerbound, the first factor runs from
		// 0.75 at the near distance to 1.0 at the far distance. It is then multiplied by distance
		// / 400. Example: near 0, far 200, distance 100 gives (0.5 / 4 + 0.75) * 100 / 400 =
		// 0.21875. Equal bounds divide by zero.
		return ((lowerbound - distance) / (lowerbound - upperbound) / 4.0f + 0.75f) * distance / VIEW_RANGE / 2;
	}

	public final double getAltitude() {
		return altitude;
	}

	@Override
	public float getDistanceToObserver(double[] observerPosition) {
		// double[] equals compares identity, so the distance is recomputed only when a different
		// array is passed. Changing the same array in place keeps the old value. utmCoords must
		// already be set by calculateGeoPosition.
		if (!observerPosition.equals(lastObserverPosition)) {
			lastObserverPosition = observerPosition;
			double x = utmCoords[0] - observerPosition[0];
			double y = utmCoords[1] - observerPosition[1];
			distanceToObserver = Math.sqrt((x * x) + (y * y));
		}
		return (float) distanceToObserver;
	}

	/**
	 * Returns the geographic altitude, not the drawn plane height held in the height field.
	 */
	@Override
	public double getHeight() {
		return altitude;
	}

	@Override
	public float getInclinationToObserver(Observer observer) {
		// Bearing on a flat approximation: x is the north difference and y the east difference,
		// shortened by cos of the observer latitude. atan2(y, x) counts from north toward east and
		// is shifted into 0 to 360 degrees.
		double x = CoordinateConverter.deg2rad(latitude) - CoordinateConverter.deg2rad(observer.getLattitude());
		double y = CoordinateConverter.deg2rad(longitude) - CoordinateConverter.deg2rad(observer.getLongitude());
		y = y * Math.cos(CoordinateConverter.deg2rad(observer.getLattitude()));
		double angle = Math.atan2(y, x);
		if (angle < 0)
			angle += 2 * Math.PI;
		return (float) CoordinateConverter.rad2deg(angle);
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public double[] getUTMCoords() {
		if (utmCoords == null)
			calculateGeoPosition();
		
		// Returns a copy so callers cannot alter the cached coordinates.
		return (double[])utmCoords.clone();
	}

	/**
	 * Get visibility
	 * @return <i>true</i> if this point is visible in the current view range, <i>false</i> otherwise.
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set horizontal and vertical offset.
	 * @param offsetX
	 * @param offsetY
	 */
	public final void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX; 
		this.offsetY = offsetY;
	}

	/**
	 * Set visibility of geospatial point.
	 * @param visible
	 */
	public final void setVisibility(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Sets the height of the geospatial point drawn in the view.
	 * Takes effect on the next call to createVertexModels.
	 */
	private void setHeight(int value) {
		this.height = (float)value;
	}
	
	/**
	 * Sets the width of the geospatial point drawn in the view.
	 * Takes effect on the next call to createVertexModels.
	 */
	private void setWidth(int value) {
		this.width = (float)value;
	}

	/**
	 * Get height of the geospatial point drawn in the view.
	 *
	 * @return height of the image drawn in the view
	 */
	public final float getScaledHeight() {
		return this.height * this.scale;
	}

	/**
	 * @return <i>true</i> if the category is "way" or "area", <i>false</i> otherwise
	 */
	public final boolean isWayOrArea() {
		// A null category gives false; the match ignores case.
		if(category!=null && (category.equalsIgnoreCase("way") || category.equalsIgnoreCase("area"))){
			return true;
		} else {
			return false;
		}
	}
	 
	/*
	 * Sets the longitude and invalidates the cached UTM coordinates
	 */
	private void updateLongitude(double longitude) {
		this.longitude = longitude;
		// calculateGeoPosition recomputes only while utmCoords is null; the world position and
		// vertices follow only when createVertexModels runs again.
		utmCoords = null;
	}
	
	/*
	 * Sets the latitude and invalidates the cached UTM coordinates
	 */
	private void updateLatitude(double latitude) {
		this.latitude = latitude;
		utmCoords = null;
	}
	
	/*
	 * Sets the altitude and invalidates the cached UTM coordinates
	 */
	private void updateAltitude(double altitude) {
		this.altitude = altitude;
		utmCoords = null;
	}
	
	@Override
	public void prepare(GL10 gl, GLCamera camera, Context context) {
		// prepared is set even when the bitmap is null, so later prepare calls do not retry a
		// failed load or pick up setSelected clearing textureLoaded.
		if (!prepared) {
			if (!textureLoaded) {
				// Generate needed texture pointers
				Bitmap bitmap = null;
				if (selected)
					bitmap = GLTextureFactory.getInstance().createInstanceSelection(context, category);
				else
					bitmap = GLTextureFactory.getInstance().createInstance(context, category);
				if (bitmap == null) {
					Log.w(TAG, "### could not load texture");
				}
				else {
					// The texture name is generated only once a bitmap exists, so textureIds[0]
					// stays 0 after a failed load.
					gl.glGenTextures(1, textureIds, 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
					// Repeats the texture to fill the parts outside of the 0->1 range
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
					// linear is weighted average
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
					//retrieve the shading information for the generated texture from the bitmap
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

					textureLoaded = true;
				}
			}

			prepared = true;
		}
	}
	
	/**
	 * Load the texture for the plane that is passed in.
	 * Loads once per Marker.
	 * 
	 */
	private void loadTexture (GL10 gl, Context context) {
		if (!textureLoaded) {
			// Generate needed texture pointers
			Bitmap bitmap = null;
			if (selected)
				bitmap = GLTextureFactory.getInstance().createInstanceSelection(context, category);
			else
				bitmap = GLTextureFactory.getInstance().createInstance(context, category);
			if (bitmap == null) {
				Log.w(TAG, "### could not load texture");
			}
			else {
				gl.glGenTextures(1, textureIds, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
				// Repeats the texture to fill the parts outside of the 0->1 range
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
				// linear is weighted average
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				//retrieve the shading information for the generated texture from the bitmap
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

				textureLoaded = true;
			}
		}
	}
	
	/**
	 * Set selected for the plane that is about to be drawn.
	 * Load a different texture for this plane if selected or another
	 * one if not selected.
	 * 
	 */
	private void setSelected (boolean select) {
		// Only a real change clears textureLoaded, so repeated calls with the same value keep the
		// loaded texture.
		if(selected!=select) {
			selected = select;
			textureLoaded = false;
		}
	}
	
	@Override
	public void setMetricLabel(boolean metric) {
		label.setMetric(metric);
	}

	@Override
	public void calculateGeoPosition() {
		if(utmCoords==null)
			utmCoords = CoordinateConverter.toUTM(latitude, longitude, altitude);
	}

	@Override
	public void createVertexModels() {
		// Four vertices of three floats. The plane stands on y = 0, centred on x: the default 40 x
		// 40 spans x -20 to 20 and y 0 to 40.
		vertexData = new float[12];

		calculateGeoPosition();
		
		this.label = new GLLabel(this);

		try { 

			// UTM index 0 maps to x, the altitude at index 2 to y, and index 1 negated to z.
			// GLCamera.calculatePosition uses the same mapping, so points and camera share one
			// space.
			this.worldX = (float)this.utmCoords[0];
			this.worldY = (float)this.utmCoords[2];
			this.worldZ = (float)this.utmCoords[1] * -1.0f;

			// Buffers to be passed to gl*Pointer() functions
			// must be direct, i.e., they must be placed on the
			// native heap where the garbage collector cannot
			// move them.
			//
			// Buffers with multi-byte datatypes (e.g., short, int, float)
			// must have their byte order set to native order
			//Vertices according to faces
			vertexData[0] = -1.0f * width/2;    vertexData[1] = 0.0f;      vertexData[2] = 0.0f; //Vertex 1
			vertexData[3] = -1.0f * width/2; vertexData[4] = height;   vertexData[5] = 0.0f; //Vertex 2
			vertexData[6] = width/2; vertexData[7] = 0.0f;      vertexData[8] = 0.0f; //Vertex 3
			vertexData[9] = width/2; vertexData[10] = height; vertexData[11] = 0.0f; //Vertex 4
			//float is 4 bytes, therefore we multiply the number of values with 4.
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertexData.length * 4); //A float has 4 bytes
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(vertexData);
			// put advances the position and GL reads from the current one, so the buffer is
			// rewound.
			vertexBuffer.position(0);

			ByteBuffer byteBuf = ByteBuffer.allocateDirect(TEX_COORDS.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			texCoordBuffer = byteBuf.asFloatBuffer();
			texCoordBuffer.put(TEX_COORDS);
			texCoordBuffer.position(0);

			// indices are single bytes
			indexBuffer = ByteBuffer.allocateDirect(INDICES.length);
			indexBuffer.put(INDICES);
			indexBuffer.position(0);
		}
		catch(NullPointerException e) {
			Log.w(TAG, "### Null pointer exception creating vertices", e);
		}
	}

	@Override
	public void draw(GL10 gl, GLCamera camera, Context context, boolean hittestResult, float farDistance, float nearDistance, GLLabel.GLLabelRotation labelRotation, int yPositionChange) {

		//Prepare all necessary data
		prepare(gl, camera, context);

		if (GLRenderer.USE_HEIGHT_MATCHING){			
			//set the matched height of the observer
			camera.setAndCheckForClosestPoint(this);
		}
		
		// Points with no category or an empty name are neither labelled nor drawn, and name must
		// be non-null whenever category is set. Height matching above still runs for them.
		if (this.category != null && !this.name.equalsIgnoreCase("")) {

			//Calculate the distance to the marker ...
			float distance = MathUtils.getDistance2D(worldX, worldZ, camera.getDeltaX(), camera.getDeltaZ());

			float labelScale = computeLabelScale(distance, farDistance, nearDistance);
			// Kept for getScaledHeight, which therefore reflects the last draw.
			this.scale = labelScale;

			//...and calculate the distance threshold for label positioning and dimension.            
			float distanceThreshold = distance / VIEW_RANGE / 2;

			//Draw the Label first so it is not occluded by the Texture
			label.drawLabel(gl, camera, context, hittestResult, labelScale, distanceThreshold, yPositionChange);
			 
			// The translate, rotate and scale below must not leak into the next object.
			gl.glPushMatrix();

			//Translate the surface to its position
			gl.glTranslatef(worldX, worldY, worldZ);
			float diffX = Math.abs(worldX) - Math.abs(camera.getDeltaX());
			float diffZ = Math.abs(worldZ) - Math.abs(camera.getDeltaZ());
			float angle = MathUtils.getTextureAngle(diffX, diffZ);
			//angle of the plane in the x-z-Plane
			gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);	    
			//Scale the surface
			gl.glScalef(labelScale, labelScale, labelScale); 

			// Enable the texture state
			gl.glEnable(GL10.GL_TEXTURE_2D);

			// Bind the texture
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			int glError = gl.glGetError();
			if (glError > 0)
				Log.w(TAG, "### OpenGL Problem binding texture: " + glError);

			// Point to our vertex buffer
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Must agree with the winding of INDICES.
			gl.glFrontFace(GL10.GL_CW);

			// Set the vertex pointer to the vertex buffer
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0,vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); //rgb-color + transparency

			// Draw the vertices as triangles, based on the Index Buffer information
			gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_BYTE, indexBuffer);

			// Disable the client state before leaving
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			// Client states and texturing are switched off again so later drawables start from the
			// same state.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glPopMatrix();
		}
	}
	 
	@Override
	public String toString() {
		return this.getName();
	}
	 
}
