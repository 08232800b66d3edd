package com.garsavex.activities;

import static com.garsavex.AppHost.await;
import static com.garsavex.activities.MapActivityTest.guideScreen;
import static com.garsavex.activities.MapActivityTest.poiShown;
import static com.garsavex.activities.MapActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    @Test
    public void arViewShowsTheChaptersPoisAndATappedOneOpensItsPage() throws Exception {
        ServerSideChapterActivity guide = guideScreen(TestGuides.install(2001));
        // host part: a fix in the town centre, and the sensors a phone has
        LocationManagerTest.hostFix(54.3120, 11.8450);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        tapRow(guide, "Eat & Drink");
        guide.findViewById(R.id.SSCList__LowerButtonAR).performClick();
        AugmentedRealityActivity ar = AppHost.next(AugmentedRealityActivity.class, 30000);
        ARView view = (ARView) ar.findViewById(R.id.AugmentedRealityActivity__View);
        await(() -> view.getLayer().getVisiblePois().size() == 2);
        List<String> names = new ArrayList<String>();
        ARGeoPoint cafe = null;
        for (ARGeoObject poi : view.getLayer().getPois()) {
            names.add(poi.getName() + " (" + poi.getCategory() + ")");
            cafe = poi.getName().startsWith("Caf") ? (ARGeoPoint) poi : cafe;
        }
        java.util.Collections.sort(names);
        assertEquals("[Café Möwe (Café), Fischhalle (Restaurant)]", names.toString());

        // the café lies north, straight ahead; its renderer draws it and hit-tests a tap on it
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        View projection = find(view, ProjectionView.class);
        long now = SystemClock.uptimeMillis();
        projection.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cafe.getOffsetX(), cafe.getOffsetY(), 0));
        View preview = ar.findViewById(R.id.AugmentedRealityActivity__Preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("Café Möwe", ((TextView) preview.findViewById(R.id.ServerSideChapterContentView__TitleView)).getText().toString());
        preview.performClick();
        assertEquals("Café Möwe", poiShown(AppHost.next(POIDetailActivity.class, 30000)));
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = find(((ViewGroup) root).getChildAt(i), type);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
