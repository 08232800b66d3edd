package at.velrelia.ar.opengl;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * Methods that are needed by the renderer to draw items.
 *
 */
public interface GLDrawable {
	
	/**
	 * Must be called after the item has been loaded and added to all data structures and before first drawn.
	 * @param gl
	 * @param camera
	 * @param context
	 */
	void prepare(GL10 gl, GLCamera camera, Context context);
	
	/**
	 * Must be called to draw the item.
	 * @param gl
	 * @param camera
	 * @param ctx
	 * @param labelRestricted
	 * @param hitPoint 
	 * @param yOffset
	 * @param infoSymbolRotation 
	 * @param modi
	 */
	void draw(GL10 gl, GLCamera camera, Context ctx, boolean labelRestricted, float hitPoint, float yOffset, GLLabel.GLLabelRotation infoSymbolRotation, int modi);
	
	/**
	 * Builds the geometry buffers and the label. ARGeoPoint.draw reads both, so this must run
	 * before the first draw.
	 */
	void createVertexModels();
}
