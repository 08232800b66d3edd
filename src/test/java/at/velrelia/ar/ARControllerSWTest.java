package at.velrelia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.View;

import at.velrelia.ar.filter.DistanceSegmentFilter;
import at.velrelia.ar.impl.ARGeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARControllerSWTest {

	private static SensorEvent event(int type, float x, float y, float z) {
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), new float[]{x, y, z}).build();
	}

	/** A controller with a 480x320 view, held in landscape with its camera to the north, at 52 N 15 E. */
	private static ARControllerSW facingNorth() {
		ARControllerSW controller = new ARControllerSW(RuntimeEnvironment.getApplication());
		((View) controller.getProjection()).layout(0, 0, 480, 320);
		// Landscape, held upright, camera to the north: device x points up, z to the south.
		controller.onSensorChanged(event(Sensor.TYPE_ORIENTATION, 0, 0, 90));
		controller.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 9.81f, 0, 0));
		controller.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, -40, 0, -20));
		// On the UTM zone's central meridian grid north is true north.
		controller.getObserver().calculatePosition(52.0, 15.0, 40);
		return controller;
	}

	@Test
	public void projectsPoiAheadToTheMiddleAndPoiEastOfItToTheRight() {
		ARControllerSW controller = facingNorth();
		ARGeoPoint ahead = new ARGeoPoint(52.01, 15.0, 0, "ahead", "poi");
		ARGeoPoint east = new ARGeoPoint(52.01, 15.003, 0, "east", "poi");

		controller.setARGeoObjectList(controller.getLayer("pois"), new ArrayList<ARGeoObject>(Arrays.asList(ahead, east)));

		assertEquals(240, ahead.getOffsetX(), 2);
		assertEquals(160, ahead.getOffsetY(), 2);
		assertTrue(east.getOffsetX() > 300 && east.getOffsetX() < 480);
	}

	@Test
	public void aDistanceSegmentFilterHandsOnThePoisItKept() {
		ARControllerSW controller = facingNorth();
		ARLayer layer = controller.getLayer("pois");
		ARGeoPoint ahead = new ARGeoPoint(52.01, 15.0, 0, "ahead", "poi");
		controller.setARGeoObjectList(layer, new ArrayList<ARGeoObject>(Arrays.asList(ahead)));
		layer.setPostFilter(new DistanceSegmentFilter(1000));

		controller.update();

		assertEquals(Arrays.asList(ahead), layer.getPois());
	}
}
