/*
 * Builds float vertex arrays for a path drawn through a list of points: a solid band with
 * thickness, a flat band, or a plain line. createModel and create2DModel walk each pair of
 * consecutive points and place two edge points at distance width on either side of the segment,
 * perpendicular to it, at both of its ends. Each vertex maps the point's coordinates as (first,
 * third, negated second), so the third value is the vertical axis. In createModel, c1 and c2 carry
 * one segment's end corners into the next iteration so a joint piece can fill the gap at each
 * bend. The three methods keep no state between calls.
 */
package at.velrelia.ar.opengl;

import at.velrelia.ar.impl.ARGeoPoint;

import java.util.ArrayList;

/**
 * Creates the model of the way.
 */
public final class GLModelCreatorPath {

	/**
	 * Calculates the coordinates of the rectangles that will make up the way.
	 *
	 * @param path the points of the way
	 * @param width the distance of the edges from the points of the way
	 * @param height the thickness of the model
	 * @return the vertex coordinates of the model
	 */
	public static float[] createModel(ArrayList<ARGeoPoint> path, int width, float height) {
		float[] result = null;
		// Each segment writes 18 vertices of 3 floats each, which is 54 floats: the 12 vertices of
		// the first block plus two groups of 3.
		int size = (path.size() - 1) * 3 * 18;
		// Each inner point gets one joint of 11 vertices, which is 33 floats. For example, 3
		// points give 2 * 54 + 1 * 33 = 141 floats. With fewer than 2 points the size is negative
		// and the allocation throws NegativeArraySizeException.
		size += (path.size() - 2) * 33;
		result = new float[size];
		// xOff and dist are set anew in every branch and used only within the same iteration. For
		// each segment they are the two components of the perpendicular offset of length width.
		double xOff = 0;
		double dist = 0;
		int count = 0;
		// end corners of the previous segment, used to close the gap to the next one
		float[] c1 = null;
		// c1 holds the left end corner of the previous segment and c2 the right one, both at the
		// top surface. They stay null during the first iteration, so the first segment gets no
		// joint.
		float[] c2 = null;

		// When xDif or yDif is exactly 0, the segment is taken by the first or the last branch
		// below, and a repeated point by the first, so every segment writes its vertices and sets
		// c1 and c2.
		for (int i = 0; i < path.size() - 1; i++) {
			// The third value of each coordinate array becomes the vertex y, and height is
			// subtracted from it. The second value is negated to give the vertex z.
			double[] coor1 = path.get(i).getUTMCoords();
			double[] coor2 = path.get(i + 1).getUTMCoords();
			// The signs of xDif and yDif pick the branch. Each branch uses the acute angle of the
			// segment against the first axis and then puts the signs on dist and xOff by hand.
			double xDif = coor2[0] - coor1[0];
			double yDif = coor2[1] - coor1[1];

			// Covers segments where neither coordinate decreases, including a repeated point. In
			// that case atan2(0, 0) is 0, which gives xOff = width and dist = 0.
			if (yDif >= 0 && xDif >= 0) {
				// With theta = atan2(yDif, xDif), xOff = width * cos(theta). For example, xDif 3,
				// yDif 4 and width 5 give xOff 3 and dist 4.
				double angle = Math.PI / 2 - Math.atan2(yDif, xDif);
				xOff = Math.sin(angle) * width;
				// This makes dist = width * sin(theta), so (-dist, +xOff) is the left
				// perpendicular of the direction of travel with length width. In the example, the
				// left edge is at (x - 4, y + 3).
				dist = Math.sqrt((width * width) - (xOff * xOff));
				// Only runs from the second segment on. It writes 11 vertices that link the
				// previous end corners c1 and c2, at top and bottom, with this segment's start
				// corners.
				if (c1 != null && c2 != null) {
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					// This is the left start corner of this segment. It sits at the same center
					// point as c1, which is the previous coor2, but it is offset along the new
					// direction, so the two differ at a bend.
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1] - height;
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1];
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
				}
				// The segment body begins here. The 12 vertices in order are: left and right start
				// at top, left and right start at bottom, left and right end at bottom, right end
				// at top, right start at bottom, right start at top, right end at top, left start
				// at top, and left end at top.
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);

				// The three vertices left start bottom, left end bottom and left end top close the
				// left side between start and end.
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);

				// The three vertices right end bottom, right end top and left end top close part
				// of the end face.
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);

				// Stores this segment's top end corners in the same left/right order for the next
				// segment's joint. Every branch sets both, so the joint count matches the size
				// computed above.
				c1 = new float[]{(float) (coor2[0] - dist), (float) coor2[2], (float) (coor2[1] + xOff) * (-1)};
				c2 = new float[]{(float) (dist + coor2[0]), (float) coor2[2], (float) (coor2[1] - xOff) * (-1)};
			} else if (yDif > 0 && xDif < 0) {
				// Covers travel with the second coordinate increasing and the first decreasing.
				// phi = atan(yDif / |xDif|), and the angle reduces to pi/2 - phi, so xOff = width
				// * cos(phi) and dist = width * sin(phi).
				double angle = Math.PI - (Math.PI / 2 + Math.atan(yDif / Math.abs(xDif)));
				xOff = Math.sin(angle) * width;
				// For example, xDif -3, yDif 4 and width 5 give xOff 3 and dist 4. The left
				// perpendicular is then (-dist, -xOff), so the left edge is at (x - 4, y - 3).
				dist = Math.sqrt((width * width) - (xOff * xOff));

				// Same 11-vertex joint as the first branch. The sign of xOff in the current start
				// corners is flipped to match this branch's left perpendicular (-dist, -xOff).
				if (c1 != null && c2 != null) {
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1] - height;
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1];
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
				}

				// The segment body has the same vertex order as the first branch. Only the offsets
				// change: left is (-dist, -xOff) and right is (+dist, +xOff).
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);

				// These are the left-side triangle and the end-face triangle, in the same order as
				// the first branch.
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);

				// c1 is the left end corner and c2 the right one, offset by this branch's signs.
				c1 = new float[]{(float) (coor2[0] - dist), (float) coor2[2], (float) (coor2[1] - xOff) * (-1)};
				c2 = new float[]{(float) (dist + coor2[0]), (float) coor2[2], (float) (coor2[1] + xOff) * (-1)};
			} else if (yDif < 0 && xDif > 0) {
				// Covers travel with the first coordinate increasing and the second decreasing.
				// phi = atan(|yDif| / xDif), so xOff = width * cos(phi) and dist = width *
				// sin(phi). For example, xDif 3, yDif -4 and width 5 give the left edge at (x + 4,
				// y + 3).
				double angle = Math.PI - (Math.PI / 2 + Math.atan(Math.abs(yDif) / xDif));
				xOff = Math.sin(angle) * width;
				dist = Math.sqrt((width * width) - (xOff * xOff));

				// In this branch the left corner uses +dist and +xOff, and the right corner uses
				// -dist and -xOff. The joint order is otherwise the same as in the first branch.
				if (c1 != null && c2 != null) {
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1] - height;
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1];
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
				}

				// The body is written left then right, exactly as in the other branches. Only the
				// offsets differ.
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);

				// These are the left-side triangle and the end-face triangle for this branch's
				// offsets.
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);

				// The end corners are stored left first, so the next segment's joint reads them in
				// the same roles whatever branch it takes.
				c1 = new float[]{(float) (coor2[0] + dist), (float) coor2[2], (float) (coor2[1] + xOff) * (-1)};
				c2 = new float[]{(float) (coor2[0] - dist), (float) coor2[2], (float) (coor2[1] - xOff) * (-1)};
			} else if (yDif <= 0 && xDif <= 0) {
				// Covers segments where neither coordinate increases, except a repeated point,
				// which the first branch takes. When xDif is 0, |yDif| / 0 is positive infinity,
				// atan gives pi/2 and the angle becomes 0, which yields xOff 0 and dist width.
				double angle = Math.PI / 2 - Math.atan(Math.abs(yDif) / Math.abs(xDif));
				xOff = Math.sin(angle) * width;
				// For example, xDif -3, yDif -4 and width 5 give xOff 3 and dist 4. The left
				// perpendicular is (+dist, -xOff), so the left edge is at (x + 4, y - 3).
				dist = Math.sqrt((width * width) - (xOff * xOff));
				// This joint joins c1 and c2 to the start corners, using left (+dist, -xOff) and
				// right (-dist, +xOff).
				if (c1 != null && c2 != null) {
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1] - height;
					result[count++] = c1[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2] - height;
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1] - height;
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] - dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] + xOff) * (-1);
					result[count++] = c2[0];
					result[count++] = c2[1];
					result[count++] = c2[2];
					result[count++] = (float) (coor1[0] + dist);
					result[count++] = (float) coor1[2];
					result[count++] = (float) (coor1[1] - xOff) * (-1);
					result[count++] = c1[0];
					result[count++] = c1[1];
					result[count++] = c1[2];
				}

				// The segment body uses the same order of corners as the other branches.
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2];
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);

				// These are the left-side triangle and the end-face triangle.
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] - height;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] - height;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2];
				result[count++] = (float) (coor2[1] - xOff) * (-1);

				// The left and right end corners are saved for the next segment's joint. After the
				// last segment they are not used.
				c1 = new float[]{(float) (coor2[0] + dist), (float) coor2[2], (float) (coor2[1] - xOff) * (-1)};
				c2 = new float[]{(float) (coor2[0] - dist), (float) coor2[2], (float) (coor2[1] + xOff) * (-1)};
			}
		}

		// count ends at exactly the array length: 54 floats for each segment plus 33 for each
		// segment after the first.
		return result;
	}


	/**
	 * Calculates the coordinates of the flat rectangles that will make up the way.
	 *
	 * @param path the points of the way
	 * @param width the distance of the edges from the points of the way
	 * @return the vertex coordinates of the model
	 */
	public static float[] create2DModel(ArrayList<ARGeoPoint> path, float width) {
		float[] result = null;
		// Each segment writes 4 vertices of 3 floats each: left start, right start, left end and
		// right end. One point gives an empty array. With no points the size is negative and the
		// allocation throws NegativeArraySizeException.
		int size = (path.size() - 1) * 3 * 4;
		result = new float[size];
		// There are no joints here, so no corners are carried between iterations. Each segment's
		// four vertices depend only on its own two points.
		double xOff = 0;
		double dist = 0;
		int count = 0;

		// As in createModel, a segment with xDif or yDif exactly 0, or a repeated point, is taken
		// by the first or the last branch.
		for (int i = 0; i < path.size() - 1; i++) {
			double[] coor1 = path.get(i).getUTMCoords();
			double[] coor2 = path.get(i + 1).getUTMCoords();
			double xDif = coor2[0] - coor1[0];
			double yDif = coor2[1] - coor1[1];

			// The branch choice and the offsets are the same as in createModel. For example, xDif
			// 3, yDif 4 and width 5 give xOff 3 and dist 4.
			if (yDif >= 0 && xDif >= 0) {
				double angle = Math.PI / 2 - Math.atan2(yDif, xDif);
				xOff = Math.sin(angle) * width;
				// Here width is a float, and the cast makes the square use double arithmetic.
				dist = Math.sqrt(((double) width * width) - (xOff * xOff));

				result[count++] = (float) (coor1[0] - dist);
				// Each vertex is raised by 0.15 above the point's vertical value. No height is
				// subtracted, so the band has no thickness.
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (dist + coor2[0]);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
			} else if (yDif > 0 && xDif < 0) {
				// Travel with the second coordinate increasing and the first decreasing uses the
				// left offset (-dist, -xOff), as in createModel.
				double angle = Math.PI - (Math.PI / 2 + Math.atan(yDif / Math.abs(xDif)));
				xOff = Math.sin(angle) * width;
				dist = Math.sqrt((width * width) - (xOff * xOff));
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
			} else if (yDif < 0 && xDif > 0) {
				// Travel with the first coordinate increasing and the second decreasing uses the
				// left offset (+dist, +xOff).
				double angle = Math.PI - (Math.PI / 2 + Math.atan(Math.abs(yDif) / xDif));
				xOff = Math.sin(angle) * width;
				dist = Math.sqrt((width * width) - (xOff * xOff));
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
			} else if (yDif <= 0 && xDif <= 0) {
				// A zero xDif makes the atan argument infinite, which gives xOff 0 and dist width.
				// This is the same as in createModel.
				double angle = Math.PI / 2 - Math.atan(Math.abs(yDif) / Math.abs(xDif));
				xOff = Math.sin(angle) * width;
				dist = Math.sqrt(((double) width * width) - (xOff * xOff));
				result[count++] = (float) (coor1[0] + dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] - xOff) * (-1);
				result[count++] = (float) (coor1[0] - dist);
				result[count++] = (float) coor1[2] + 0.15f;
				result[count++] = (float) (coor1[1] + xOff) * (-1);
				result[count++] = (float) (coor2[0] + dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] - xOff) * (-1);
				result[count++] = (float) (coor2[0] - dist);
				result[count++] = (float) coor2[2] + 0.15f;
				result[count++] = (float) (coor2[1] + xOff) * (-1);
			}
		}
		// All four branches together cover every sign pair, so every segment fills its 12 floats.
		return result;
	}

	/**
	 * Converts the points of the way into a line of vertices.
	 *
	 * @param path the points of the way
	 * @return the vertex coordinates of the line
	 */
	public static float[] createModelLine(ArrayList<ARGeoPoint> path) {
		float[] result = null;
		// The array holds one vertex per point with no offsets, so an empty path gives an empty
		// array.
		int size = path.size() * 3;
		result = new float[size];
		int count = 0;

		for (int i = 0; i < path.size(); i++) {
			double[] coor = path.get(i).getUTMCoords();
			// Uses the same mapping as the other methods, so the line lines up with the bands:
			// first value to x, third to y, and the second negated to z.
			result[count++] = (float) coor[0];
			result[count++] = (float) coor[2];
			result[count++] = (float) coor[1] * (-1);
		}
		return result;
	}

}
