package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.MapActivityTest.guideScreen;
import static com.garsavex.activities.MapActivityTest.poiShown;
import static com.garsavex.activities.MapActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import at.velrelia.ar.ARControllerSW;
import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.view.ARView;
import at.velrelia.ar.view.impl.ProjectionView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.location.LocationManagerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityActivityTest {

    @After
    public void tearDown() {
        LocationManagerTest.dropFix();
    }

    /** Opens the AR view from the guide screen's list as it stands, once the sensors a phone has are there. */
    private static ARView open(ServerSideChapterActivity guide) throws InterruptedException {
        // host part: a fix in the town centre, and the sensors a phone has
        LocationManagerTest.hostFix(54.3120, 11.8450);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        guide.findViewById(R.id.SSCList__LowerButtonAR).performClick();
        return (ARView) AppHost.next(AugmentedRealityActivity.class, 30000).findViewById(R.id.AugmentedRealityActivity__View);
    }

    /**
     * Turns the phone to the bearing of the POI of that name, and once the view's next frame has it
     * in the middle, draws the view and taps the POI where it is drawn.
     */
    private static void tapAhead(ARView view, double bearing, String name) throws InterruptedException {
        ARGeoPoint point = null;
        for (ARGeoObject poi : view.getLayer().getPois()) {
            point = poi.getName().equals(name) ? (ARGeoPoint) poi : point;
        }
        ARGeoPoint ahead = point;
        View projection = SearchTest.first(view, ProjectionView.class::isInstance);
        // the phone turns: its sensor listener hands the controller the new heading
        ((ARControllerSW) view.getAR()).updateDeviceOrientation(0, 0, bearing);
        // the view draws frame after frame, as on a slow phone (5 a second), so its controller
        // starts projecting the POIs anew at its own pace
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + 30000; !ahead.isVisible()
                || Math.abs(ahead.getOffsetX() - projection.getWidth() / 2) >= projection.getWidth() / 8; Thread.sleep(200)) {
            assertTrue(name + " not ahead", System.currentTimeMillis() < end);
            view.draw(screen);
        }
        view.draw(screen); // its renderer draws it where it is
        long now = SystemClock.uptimeMillis();
        projection.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ahead.getOffsetX(), ahead.getOffsetY(), 0));
    }

    @Test
    public void arViewShowsTheChaptersPoisAndATappedOneOpensItsPage() throws Exception {
        ServerSideChapterActivity guide = guideScreen(TestGuides.install(2001));
        tapRow(guide, "Eat & Drink");
        ARView view = open(guide);
        Activity ar = (Activity) view.getContext();
        await(() -> view.getLayer().getVisiblePois().size() == 2);
        List<String> names = new ArrayList<String>();
        for (ARGeoObject poi : view.getLayer().getPois()) {
            names.add(poi.getName() + " (" + poi.getCategory() + ")");
        }
        java.util.Collections.sort(names);
        assertEquals("[Café Möwe (Café), Fischhalle (Restaurant)]", names.toString());

        // facing the Fischhalle (bearing 121), its renderer draws it and hit-tests a tap on it
        tapAhead(view, 120.6, "Fischhalle");
        View preview = ar.findViewById(R.id.AugmentedRealityActivity__Preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        TextView title = (TextView) preview.findViewById(R.id.ServerSideChapterContentView__TitleView);
        assertEquals("Fischhalle", title.getText().toString());
        // turned to the café (bearing 39), drawn where the Fischhalle was, which is now out of view
        tapAhead(view, 38.6, "Café Möwe");
        assertEquals("Café Möwe", title.getText().toString());
        preview.performClick();
        assertEquals("Café Möwe", poiShown(AppHost.next(POIDetailActivity.class, 30000)));
    }

    @Test
    public void arViewOfTheWholeGuideShowsItsPlaces() throws Exception {
        ARView view = open(guideScreen(TestGuides.install(2001)));
        await(() -> view.getLayer().getPois().size() == 6);
    }
}
