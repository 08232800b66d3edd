package at.velrelia.ar.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import at.velrelia.ar.ARGeoArea;
import at.velrelia.ar.LineSettings;
import at.velrelia.ar.LineSettingsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARGeoLineTest {

	@Test
	public void lineBuildsTunnelAtPathWidthBesideItsPoints() {
		LineSettingsFactory.getInstance().registerLineSettings("wide", new LineSettings(Color.RED, 400));
		ARGeoLine line = new ARGeoLine("way", "wide");
		ARGeoPoint start = new ARGeoPoint(52.0, 15.0, 0, "a", null);
		ARGeoPoint end = new ARGeoPoint(52.01, 15.02, 0, "b", null);
		line.addPoint(start);
		line.addPoint(end);

		line.createVertexModels();

		assertEquals(54, line.verticesTunnel.length);
		assertEquals(54, line.vertexBufferTunnel.remaining());
		double[] a = start.getUTMCoords();
		double[] b = end.getUTMCoords();
		double dx = b[0] - a[0];
		double dy = b[1] - a[1];
		// The first vertex is an edge of the tunnel at the start point: 400 m aside, at a right
		// angle to the way.
		double ex = line.verticesTunnel[0] - a[0];
		double ey = -line.verticesTunnel[2] - a[1];
		assertEquals(400, Math.hypot(ex, ey), 1);
		assertEquals(0, (ex * dx + ey * dy) / Math.hypot(dx, dy), 1);
	}

	@Test
	public void areaBuildsOneVertexPerPoint() {
		ARGeoArea area = new ARGeoArea("park", "area");
		ARGeoPoint[] points = {new ARGeoPoint(52.0, 15.0, 30, "", null),
				new ARGeoPoint(52.0, 15.01, 30, "", null), new ARGeoPoint(52.01, 15.0, 30, "", null)};
		float[] expected = new float[9];
		for (int i = 0; i < 3; i++) {
			area.addPoint(points[i]);
			double[] utm = points[i].getUTMCoords();
			expected[3 * i] = (float) utm[0];
			expected[3 * i + 1] = (float) utm[2];
			expected[3 * i + 2] = (float) -utm[1];
		}

		area.createVertexModels();

		assertArrayEquals(expected, area.verticesTunnel, 0);
	}
}
