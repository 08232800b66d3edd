package at.velrelia.geometry;

import android.graphics.PointF;

public final class PointUtils {

	/**
	 * Turns point about ref by angle degrees in the sense of Canvas.rotate, so turning by +60
	 * undoes a canvas.rotate(-60) about the same pivot.
	 *
	 * @return a new point
	 */
	public static PointF translate(PointF ref, PointF point, float angle) {
		double rad = Math.toRadians(angle);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		float dx = point.x - ref.x;
		float dy = point.y - ref.y;
		return new PointF((float) (ref.x + dx * cos - dy * sin), (float) (ref.y + dx * sin + dy * cos));
	}
}
