/*
 * Renders a geographic area as one filled polygon plus a single name label placed at the vertex
 * closest to the camera. createVertexModels must run before draw, because draw reads the vertex
 * array and float buffer built from the inherited geoPoints. Each draw fills the polygon in the
 * inherited color, then keeps the same label until camera movement makes a different vertex the
 * closest.
 */
package at.velrelia.ar;

import android.content.Context;

import at.velrelia.ar.impl.ARGeoLine;
import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.opengl.GLCamera;
import at.velrelia.ar.opengl.GLLabel;
import at.velrelia.ar.opengl.GLModelCreatorArea;
import at.velrelia.ar.opengl.GLRenderer;
import at.velrelia.ar.util.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Extends ARGeoLine but forms it to an Area poly.
 * 
 * @see ARGeoLine
 *
 */
public class ARGeoArea extends ARGeoLine implements ARGeoObject {
	public ARGeoArea() {
		setName("");
		setCategory("");
	}
	
	public ARGeoArea(String name, String category) {
		setName(name);
		setCategory(category);
	}

	// the category of an area is not stored
	@Override
	public void setCategory(String category) {
	}
	
	@Override
	public void createVertexModels() {
		calculateGeoPosition();

		// Positions are recalculated first so the polygon model is built from current geoPoints
		// coordinates.
		verticesTunnel = GLModelCreatorArea.createModel(geoPoints);

		// Four bytes per float in native byte order, as OpenGL reads it, e.g. 12 floats need 48
		// bytes; rewinding to position 0 makes drawing start at the first vertex.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(verticesTunnel.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBufferTunnel = byteBuffer.asFloatBuffer();
		vertexBufferTunnel.put(verticesTunnel);
		vertexBufferTunnel.position(0);
	}
	
	@Override
	public void draw(GL10 gl, GLCamera cam, Context context, boolean isFocused, float minDistance, float maxDistance, GLLabel.GLLabelRotation rotation, int offset) {
		gl.glFrontFace(GL10.GL_CW);
		
		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferTunnel);
		
		// Enable vertex buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glColor4f(colorValueRed, colorValueGreen, colorValueBlue, colorValueAlpha);
		// Three floats per vertex, so 12 floats draw a fan of 4 vertices; the color is then reset
		// to white so the label is not tinted by the area color.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, verticesTunnel.length / 3);

		gl.glColor4f(1, 1, 1, 1);

		//calculate closest point to camera
		if (closestPoint == null || cam.getPosChanged()) {
			ARGeoPoint newClosest = MathUtils.getClosestPointToCam(cam, geoPoints);
			if ((closestPoint != null && ! closestPoint.equals(newClosest)) || closestPoint == null) {
				closestPoint = newClosest;
				closestPoint.setName(name);
				closestPoint.setCategory("area");
				glLabelPoint = new GLLabel(closestPoint);
				if (GLRenderer.USE_HEIGHT_MATCHING) {
					cam.setAndCheckForClosestPoint(closestPoint);
				}
			}
		}

		glLabelPoint.drawLabel(gl, cam, context, isFocused, 1F, 1F, 1);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

}
