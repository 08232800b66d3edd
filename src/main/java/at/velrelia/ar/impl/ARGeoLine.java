package at.velrelia.ar.impl;

import android.content.Context;

import at.velrelia.ar.LineSettings;
import at.velrelia.ar.LineSettingsFactory;
import at.velrelia.ar.Observer;
import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.opengl.GLDrawable;
import at.velrelia.ar.opengl.GLLabel;
import at.velrelia.ar.opengl.GLModelCreatorPath;
import at.velrelia.ar.opengl.GLRenderer;
import at.velrelia.ar.util.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A way made of geospatial points, drawn as a tunnel along its points with one label at the point
 * closest to the camera. Colour and width come from the LineSettings of its category.
 */
public class ARGeoLine extends AbstractARGeoObject implements GLDrawable {

	/**
	 * Thickness of the tunnel model.
	 */
	private static final float TUNNEL_HEIGHT = 1.0f;

	protected ArrayList<ARGeoPoint> geoPoints = new ArrayList<ARGeoPoint>();
	protected ARGeoPoint closestPoint;
	protected GLLabel glLabelPoint;

	// Not initialised here: setCategory sets them while the super constructor runs.
	protected float colorValueRed;
	protected float colorValueGreen;
	protected float colorValueBlue;
	protected float colorValueAlpha;
	private int pathWidth;

	protected float[] verticesTunnel;
	protected FloatBuffer vertexBufferTunnel;

	public ARGeoLine() {
		super();
		// ARGeoArea keeps no category, so it gets the settings of no category here.
		takeLineSettings();
	}

	public ARGeoLine(String name, String category) {
		super(name, category);
	}

	/**
	 * Appends a point to the way; it is part of the model from the next createVertexModels.
	 */
	public void addPoint(ARGeoPoint point) {
		geoPoints.add(point);
	}

	@Override
	public void setCategory(String category) {
		super.setCategory(category);
		takeLineSettings();
	}

	/**
	 * LineSettingsFactory rejects a null category, so a line without one gets the settings of "".
	 */
	private void takeLineSettings() {
		LineSettings settings = LineSettingsFactory.getInstance().getLineSettings(category != null ? category : "");
		colorValueRed = settings.getColorValueRed();
		colorValueGreen = settings.getColorValueGreen();
		colorValueBlue = settings.getColorValueBlue();
		colorValueAlpha = settings.getColorValueAlpha();
		pathWidth = settings.getPathWidth();
	}

	@Override
	public void calculateGeoPosition() {
		for (ARGeoPoint geoPoint : geoPoints) {
			geoPoint.calculateGeoPosition();
		}
	}

	/**
	 * Needs at least two points, since GLModelCreatorPath cannot build a tunnel from fewer.
	 */
	@Override
	public void createVertexModels() {
		calculateGeoPosition();

		verticesTunnel = GLModelCreatorPath.createModel(geoPoints, pathWidth, TUNNEL_HEIGHT);

		// Direct, native-order memory as glVertexPointer needs, rewound to the first vertex.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(verticesTunnel.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBufferTunnel = byteBuffer.asFloatBuffer();
		vertexBufferTunnel.put(verticesTunnel);
		vertexBufferTunnel.position(0);
	}

	@Override
	public void prepare(GL10 gl, GLCamera camera, Context context) {
	}

	@Override
	public void draw(GL10 gl, GLCamera cam, Context context, boolean isFocused, float minDistance, float maxDistance, GLLabel.GLLabelRotation rotation, int offset) {
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferTunnel);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glColor4f(colorValueRed, colorValueGreen, colorValueBlue, colorValueAlpha);
		// GLModelCreatorPath orders the tunnel vertices as one strip.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, verticesTunnel.length / 3);
		gl.glColor4f(1, 1, 1, 1);

		if (closestPoint == null || cam.getPosChanged()) {
			ARGeoPoint newClosest = MathUtils.getClosestPointToCam(cam, geoPoints);
			if (closestPoint == null || ! closestPoint.equals(newClosest)) {
				closestPoint = newClosest;
				closestPoint.setName(name);
				closestPoint.setCategory("way");
				glLabelPoint = new GLLabel(closestPoint);
				if (GLRenderer.USE_HEIGHT_MATCHING) {
					cam.setAndCheckForClosestPoint(closestPoint);
				}
			}
		}

		glLabelPoint.drawLabel(gl, cam, context, isFocused, 1F, 1F, 1);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * The planar distance of the nearest point.
	 */
	@Override
	public float getDistanceToObserver(double[] pos) {
		float distance = Float.MAX_VALUE;
		for (ARGeoPoint geoPoint : geoPoints) {
			distance = Math.min(distance, geoPoint.getDistanceToObserver(pos));
		}
		return distance;
	}

	/**
	 * The bearing of the point closest to the camera, or of the first point before the first draw.
	 */
	@Override
	public float getInclinationToObserver(Observer observer) {
		ARGeoPoint point = closestPoint != null ? closestPoint : geoPoints.get(0);
		return point.getInclinationToObserver(observer);
	}

	@Override
	public double getLatitude() {
		return geoPoints.get(0).getLatitude();
	}

	@Override
	public double getLongitude() {
		return geoPoints.get(0).getLongitude();
	}

	@Override
	public double getHeight() {
		return geoPoints.get(0).getHeight();
	}

	@Override
	public double[] getUTMCoords() {
		return geoPoints.get(0).getUTMCoords();
	}

	/**
	 * A way is not culled as a whole; its renderer draws the part in view.
	 */
	@Override
	public boolean isVisible() {
		return true;
	}

	/**
	 * The label exists only after the first draw.
	 */
	@Override
	public void setMetricLabel(boolean show) {
		if (glLabelPoint != null) {
			glLabelPoint.setMetric(show);
		}
	}

	@Override
	public String toString() {
		return this.getName();
	}
}
