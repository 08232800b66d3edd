/*
 * Checks the osmdroid map screens: chapter and guide pins, pin taps and their previews, the
 * compass, the tile source online and offline, and the street search. nextMap takes the map screen
 * the app asked to start and builds it by hand. It shows the screen only once the tile source
 * points at the local server, and keeps the controller in shownMap for tests that tear it down.
 * The pin, row and map-view helpers read the GuideOverlay and list adapters, and tapPin turns a
 * pin's map position into a screen touch. DayPlannerTest uses these helpers and lends its touch
 * helper in return.
 */
package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppHost;
import com.garsavex.TestGuides;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.location.LocationManagerTest;
import com.garsavex.map.GuideOverlay;
import com.garsavex.map.MapItem;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.services.download.Mode;
import com.garsavex.view.MapCompassView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @After
    public void tearDown() {
        // Drops any fix set with hostFix, so later tests start without a location.
        LocationManagerTest.dropFix();
    }

    /** The map of Brennholm's "Eat & Drink" chapter, opened from its chapter screen. */
    static MapActivity eatAndDrinkMap(Guide brennholm) throws InterruptedException {
        ServerSideChapterActivity guide = guideScreen(brennholm);
        tapRow(guide, "Eat & Drink");
        // With the Eat & Drink chapter open, the lower map button maps that chapter.
        guide.findViewById(R.id.SSCList__LowerButtonMap).performClick();
        MapActivity map = nextMap(MapActivity.class);
        // The chapter has two POIs; waiting for both makes the map ready for taps.
        AppHost.await(() -> pins(map, false).size() == 2);
        return map;
    }

    @Test
    public void chapterMapShowsItsPoisAndATapOpensThePoiPage() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        LocationManagerTest.hostFix(54.3120, 11.8450);
        MapActivity map = eatAndDrinkMap(brennholm);
        assertEquals("[Café Möwe, Fischhalle]", pins(map, false).toString());
        tapPin(map, "Café Möwe");
        View preview = map.findViewById(R.id.GoogleMapsActivity__Preview);
        assertEquals("Café Möwe", ((TextView) preview.findViewById(R.id.ServerSideChapterContentView__TitleView)).getText().toString());
        // Clicking the preview opens the page of the tapped POI.
        preview.performClick();
        assertEquals("Café Möwe", poiShown(AppHost.next(POIDetailActivity.class, 30000)));
    }

    @Test
    public void guideMapShowsItsPlacesOnly() throws Exception {
        ServerSideChapterActivity guide = guideScreen(TestGuides.install(2001));
        guide.findViewById(R.id.SSCList__LowerButtonMap).performClick();
        MapActivity map = nextMap(MapActivity.class);
        // Waits for any pin, then compares the whole sorted set.
        AppHost.await(() -> !pins(map, false).isEmpty());
        // the town itself and its places; its introduction is no place
        assertEquals("[Brennholm, Café Möwe, Fischhalle, Lighthouse, Salt Museum, St. Kolja Church, Town Hall]",
                pins(map, false).toString());
    }

    /** Host part: a fix in Brennholm's town centre, and the sensors a phone has. */
    private static SensorManager sensorsInBrennholm() {
        LocationManagerTest.hostFix(54.3120, 11.8450);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer and magnetic field are the two readings SensorManager.getRotationMatrix
        // combines into an orientation.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    /** Host part: the phone lies flat, its top towards that magnetic heading. */
    private static void turnTo(SensorManager sensors, double heading) {
        // The heading in degrees, as radians for sin and cos.
        double a = Math.toRadians(heading);
        // Gravity straight along z means the phone lies flat, screen up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());
        // The horizontal field (-20 sin a, 20 cos a) turns with the heading: at 0 it points along
        // +y, the phone's top; at 90 it points along -x. The -40 z part is a downward field, as in
        // the northern hemisphere.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                new float[] {(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40}).build());
    }

    @Test
    public void compassShowsTheTrueHeading() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        SensorManager sensors = sensorsInBrennholm();
        MapActivity map = eatAndDrinkMap(brennholm);

        turnTo(sensors, 90); // magnetic east
        // Declination depends on place and time, so it is computed for the same fix and the
        // current time instead of being a constant.
        float declination = new GeomagneticField(54.3120f, 11.8450f, 0, System.currentTimeMillis()).getDeclination();
        // The rotation must equal the magnetic heading plus declination, the true heading, within
        // 0.5 degrees.
        assertEquals(90 + declination, ((MapCompassView) map.findViewById(R.id.GoogleMapsActivity__GarsavexLogo)).getRotation(), 0.5);
    }

    @Test
    public void compassTurnsTheShortWayAcrossSouth() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        SensorManager sensors = sensorsInBrennholm();
        MapActivity map = eatAndDrinkMap(brennholm);
        float declination = new GeomagneticField(54.3120f, 11.8450f, 0, System.currentTimeMillis()).getDeclination();

        // Heading 10 first, so the weighted step below starts from 10.
        turnTo(sensors, 10);
        // (950 + 7400) / 135 = 8350 / 135 = 61.85, the expected value before declination is added.
        turnTo(sensors, -175); // = 185
        // the smoothed heading moves a step east, (95 * 10 + 40 * 185) / 135, not across north
        assertEquals(61.85 + declination, ((MapCompassView) map.findViewById(R.id.GoogleMapsActivity__GarsavexLogo)).getRotation(), 0.5);
    }

    @Test
    public void mapTilesComeFromTheServersTileServer() throws Exception {
        MapActivity map = eatAndDrinkMap(TestGuides.install(2001));
        // Tile URLs follow zoom/x/y.png under the local server's tiles path.
        assertEquals("http://localhost/tiles/15/17462/10473.png", ((OnlineTileSourceBase) mapView(map)
                .getTileProvider().getTileSource()).getTileURLString(new MapTile(15, 17462, 10473)));
        // shown tiles are fetched from there and kept in the guide's online tile cache
        File cached = new File(StorageHelper.getMapPath(map, 2001), "online/tiles/");
        // Tiles load in the background, so the test waits until the cache directory holds any
        // file.
        AppHost.await(() -> cached.list() != null && cached.list().length > 0);
    }

    @Test
    public void offlineTheMapShowsTheDownloadedMapsTiles() throws Exception {
        Guide brennholm = TestGuides.install(2001);
        TestGuides.run(brennholm, Mode.download_map, 25, 13, 9);
        NetworkManager network = NetworkManager.getInstance(TestGuides.context());
        network.toggleStatus(TestGuides.context()); // offline, as the navigation bar's switch sets it
        // try/finally makes the second toggle always run, so later tests start online even after a
        // failed assertion.
        try {
            assertEquals(NetworkManagerInterface.Status.OFFLINE, network.getStatus(TestGuides.context()));
            MapActivity map = eatAndDrinkMap(brennholm);
            assertEquals(15, mapView(map).getMaxZoomLevel()); // the guide map's deepest level
            MapTile tile = new MapTile(15, 17462, 10473); // the harbour, in the downloaded map
            // Polls until the provider has the tile loaded; until then getMapTile gives null.
            AppHost.await(() -> mapView(map).getTileProvider().getMapTile(tile) != null);
            assertTrue(mapView(map).getTileProvider().getMapTile(tile) instanceof ExpirableBitmapDrawable); // not the offline placeholder
        } finally {
            shownMap.pause().stop().destroy(); // the user leaves the map, then goes online again
            network.toggleStatus(TestGuides.context());
        }
    }

    @Test
    public void streetSearchFindsAHouseNumberAndCentresTheMapOnIt() throws Exception {
        MapActivity map = eatAndDrinkMap(TestGuides.install(2001));
        AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.GoogleMapsActivity__NodeIndexSearch);
        assertEquals(View.VISIBLE, map.findViewById(R.id.GoogleMapsActivity__NodeIndexSearchContainer).getVisibility());
        DayPlannerTest.touch(search, 5, 5); // the field opens its suggestions
        search.setText("speicher");
        // Waits until the adapter holds exactly one match and its popup is showing.
        AppHost.await(() -> search.getAdapter().getCount() == 1 && search.isPopupShowing());
        assertEquals("Speicherweg 7", search.getAdapter().getItem(0).toString());
        search.setListSelection(0);
        // Completing the selected suggestion is what moves and zooms the map.
        search.performCompletion();
        IGeoPoint centre = mapView(map).getMapCenter();
        // E6 values divided by 1e6 give degrees, compared within 1e-4 degrees.
        assertEquals(54.3095, centre.getLatitudeE6() / 1e6, 1e-4);
        assertEquals(11.8521, centre.getLongitudeE6() / 1e6, 1e-4);
        assertEquals(15, mapView(map).getZoomLevel()); // the guide map's deepest level
    }

    /**
     * Builds the map screen the app starts (as AppHost.next does), but shows it only once the
     * server's tile server is set (online), so that no tile is asked of the default host.
     */
    public static <T extends Activity> T nextMap(Class<T> type) throws InterruptedException {
        Intent intent = null;
        // Pulls started intents one at a time and drops any for other screens, until one names the
        // wanted class.
        for (long end = System.currentTimeMillis() + 30000; intent == null || !type.getName().equals(intent.getComponent().getClassName()); ) {
            // Fails once 30 seconds pass without the wanted screen.
            assertTrue(type.getSimpleName() + " was not started", System.currentTimeMillis() < end);
            // Idling first lets a start posted by the caller's click take place.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Only created and started here; resume and visibility wait for the tile source.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create().start();
        // the answer comes on a network thread; the main looper stays paused meanwhile
        for (long end = System.currentTimeMillis() + 30000; NetworkManager.getInstance(screen.get()).getStatus(screen.get())
                == NetworkManagerInterface.Status.ONLINE && !((OnlineTileSourceBase) mapView(screen.get()).getTileProvider()
                .getTileSource()).getTileURLString(new MapTile(0, 0, 0)).startsWith("http://localhost/"); Thread.sleep(50)) {
            // While online and the URL of tile 0/0/0 does not yet start with the local server, the
            // test sleeps 50 ms and retries. When offline, the loop ends at once.
            assertTrue("no tile server", System.currentTimeMillis() < end);
        }
        // Kept so that a test can pause, stop and destroy this screen itself.
        shownMap = screen;
        // postCreate, resume and visible complete the lifecycle that setup() would otherwise run.
        return screen.postCreate(null).resume().visible().get();
    }

    /** The last map screen nextMap showed. */
    static ActivityController<?> shownMap;

    /** The guide's chapter screen, started as the guide list starts it. */
    public static ServerSideChapterActivity guideScreen(Guide guide) {
        // Built with setup(), so the screen is created, resumed and visible when returned.
        return Robolectric.buildActivity(ServerSideChapterActivity.class, ActivityHelper
                .createServerSideChapterIntent(TestGuides.context(), guide, SortItem.SortOptions.Distance)).setup().get();
    }

    /** Taps the row of that title in the screen's list. */
    public static void tapRow(Activity screen, String title) {
        ListView list = (ListView) screen.findViewById(R.id.AbstractListActivity__ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ServerSideChapter && title.equals(((ServerSideChapter) item).getTitle())) {
                // The clicked view is the child at the adapter position minus the first visible
                // one; getChildAt gives null for a row that is off screen. The position also
                // serves as the id.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** The title of the POI a POI page shows. */
    public static String poiShown(POIDetailActivity page) {
        // The POI shown is the item selected in the page's gallery.
        return ((ServerSideChapter) ((AdapterView<?>) page.findViewById(R.id.poi_gallery)).getSelectedItem()).getTitle();
    }

    /** The map view of a map screen. */
    public static MapView mapView(Activity screen) {
        // The MapView is the first child of the map container.
        return (MapView) ((ViewGroup) screen.findViewById(R.id.GoogleMapsActivity__MapViewContainer)).getChildAt(0);
    }

    /** The POI pins a map screen shows (sorted): title, or number and title. */
    public static List<String> pins(Activity screen, boolean numbered) {
        GuideOverlay pins = overlay(screen);
        List<String> titles = new ArrayList<String>();
        // A screen without a GuideOverlay gives an empty list.
        for (int i = 0; pins != null && i < pins.size(); i++) {
            MapItem pin = pins.getItem(i);
            if (pin.getId() != Integer.MIN_VALUE) { // not the location pin
                titles.add((numbered ? pin.getItemNumber() + " " : "") + pin.getTitle());
            }
        }
        // Sorted as strings, by title, or by the number's text when numbered, so "10 x" would come
        // before "2 y".
        Collections.sort(titles);
        return titles;
    }

    static GuideOverlay overlay(Activity screen) {
        // Returns the first GuideOverlay, or null when there is none.
        for (Overlay overlay : mapView(screen).getOverlays()) {
            if (overlay instanceof GuideOverlay) {
                return (GuideOverlay) overlay;
            }
        }
        return null;
    }

    /**
     * Taps the pin of that title (null: the map's corner), as a finger does; the map confirms a
     * single tap after a pause.
     */
    public static void tapPin(Activity screen, String title) {
        GuideOverlay pins = overlay(screen);
        MapView map = mapView(screen);
        // Starts at the corner: converted below, this gives the screen point (1, 1), since p.x +
        // width/2 - scrollX = 1 and p.y + height/2 - scrollY - 5 = 1.
        Point p = new Point(map.getScrollX() - map.getWidth() / 2 + 1, map.getScrollY() - map.getHeight() / 2 + 6);
        for (int i = 0; title != null && i < pins.size(); i++) {
            // Each pin with a matching title replaces p with its map pixel position, so the last
            // match wins; with no match the corner point stays.
            p = title.equals(pins.getItem(i).getTitle()) ? map.getProjection().toMapPixels(pins.getItem(i).getPoint(), null) : p;
        }
        // Converts map pixels back to view coordinates, with the touch 5 pixels above the point.
        DayPlannerTest.touch(map, p.x + map.getWidth() / 2 - map.getScrollX(), p.y + map.getHeight() / 2 - map.getScrollY() - 5);
        // Advances the main looper's clock by 500 ms, so the delayed single-tap handling runs
        // before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
