/*
 * Tests the app's LocationManager against Robolectric's ShadowLocationManager. hostFix and dropFix
 * are public so that other tests, such as DistancePOIFilterTest, can place the device and clear it
 * again. fix builds android Location values with a chosen provider, accuracy and time. The tests
 * push locations through the shadow and idle the main looper so queued deliveries reach listeners.
 * They then check which locations listeners hear, which last known location wins, that a setting
 * reports the current guide's position as the device's, and that one location satisfies several
 * waiting LocationRequiredDialogs.
 */
package com.garsavex.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.location.Location;
import android.os.Looper;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    /**
     * Host part: location permission, enabled providers and a last fix (none at 0, 0) on this
     * test's system service, and a fresh location singleton for the app (the app keeps it
     * process-wide), initialized as the app's start does.
     */
    public static ShadowLocationManager hostFix(double lat, double lon) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager shadow = shadowOf((android.location.LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // Skipping (0, 0) lets a test start with no last known location and feed locations itself.
        if (lat != 0 || lon != 0) {
            shadow.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
                    fix(android.location.LocationManager.GPS_PROVIDER, lat, lon, 10, System.currentTimeMillis()));
        }
        LocationManager.mInstance = null;
        DataController.getInstance().setLocationManager(context);
        // initialize has to follow setLocationManager, because it runs on the manager that call
        // has just placed in DataController.
        DataController.getInstance().getLocationManager().initialize(context); // as Main's start does
        return shadow;
    }

    /**
     * The time is wall-clock milliseconds and accuracy is in metres, as android Location uses
     * them. The same time scaled by 1,000,000 becomes elapsed-realtime nanoseconds, so locations
     * 3000 ms apart are 3,000,000,000 ns apart.
     */
    static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L); // the host's delivery honours the update interval
        return l;
    }

    /** Host part: drops the fix again, so that later tests start without one. */
    public static void dropFix() {
        LocationManager.mInstance = null;
        // Clears both the static instance and DataController's reference, the same pair hostFix
        // sets up.
        DataController.getInstance().setLocationManager(null);
    }

    @After
    public void tearDown() {
        dropFix();
    }

    @Test
    public void listenersHearOnlyFixesThatAreNewerBySixSecondsOrMoreAccurate() {
        ShadowLocationManager shadow = hostFix(0, 0);
        LocationManager manager = LocationManager.getInstance();
        final List<Float> heard = new ArrayList<Float>();
        manager.addListener(new BestAvailableLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                heard.add(location.getAccuracy());
            }
        });
        long t = System.currentTimeMillis();
        String gps = android.location.LocationManager.GPS_PROVIDER;
        // Each row is {accuracy in metres, milliseconds after t}.
        float[][] fixes = {{20, 0}, {15, 3000} /* more accurate */, {30, 6000} /* worse, 3 s newer */,
                {50, 10000} /* 7 s newer */};
        for (float[] f : fixes) {
            // The latitude moves by milliseconds / 1e6 degrees, so each location is a distinct
            // point, e.g. 10000 ms gives 54.32.
            shadow.simulateLocation(fix(gps, 54.31 + f[1] / 1e6, 11.85, f[0], t + (long) f[1]));
        }
        // Deliveries are queued on the main looper, and idling it runs every pending callback
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[20.0, 15.0, 50.0]", heard.toString());
        // The manager's last known location afterwards is the last one heard, the 50 m reading.
        assertEquals(50f, manager.getLastKnownLocation(null).getAccuracy(), 0f);
    }

    @Test
    public void lastKnownLocationPrefersTheMostAccurateFreshFixOverOlderOnes() {
        ShadowLocationManager shadow = hostFix(0, 0);
        long now = System.currentTimeMillis();
        String gps = android.location.LocationManager.GPS_PROVIDER;
        String network = android.location.LocationManager.NETWORK_PROVIDER;
        // stale fixes only: the newest one
        shadow.setLastKnownLocation(gps, fix(gps, 54.31, 11.84, 5, now - 60000));
        shadow.setLastKnownLocation(network, fix(network, 54.32, 11.85, 500, now - 20000));
        assertEquals(network, new LocationManager().getLastKnownLocation(RuntimeEnvironment.getApplication()).getProvider());
        // a fresh fix beats a more accurate stale one; among fresh ones the most accurate wins
        shadow.setLastKnownLocation(network, fix(network, 54.32, 11.85, 500, now));
        assertEquals(network, new LocationManager().getLastKnownLocation(RuntimeEnvironment.getApplication()).getProvider());
        shadow.setLastKnownLocation(gps, fix(gps, 54.31, 11.84, 5, now));
        assertEquals(gps, new LocationManager().getLastKnownLocation(RuntimeEnvironment.getApplication()).getProvider());
    }

    @Test
    public void guideLocationStandsInForTheDeviceWhenTheSettingIsSet() {
        hostFix(0, 0);
        // The wrapper hands out Resources that report true for use_guide_location_as_gps_location
        // and pass every other boolean to the real resources, so only this setting changes.
        Context settingOn = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            final Resources res = getBaseContext().getResources();
            final Resources on = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == R.bool.use_guide_location_as_gps_location || res.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return on;
            }
        };
        Guide guide = new Guide();
        guide.setLatitude(54.3120);
        guide.setLongitude(11.8450);
        DataController.getInstance().setCurrentGuide(settingOn, guide);
        // hostFix(0, 0) leaves no last known location, so the coordinates asserted below can match
        // only the guide's.
        Location location = DataController.getInstance().getLocationManager().getLastKnownLocation(settingOn);
        assertEquals(54.3120, location.getLatitude(), 1e-6);
        assertEquals(11.8450, location.getLongitude(), 1e-6);
    }

    @Test
    public void aFixReachesEveryScreenWaitingForIt() {
        ShadowLocationManager shadow = hostFix(0, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> ran = new ArrayList<String>();
        // two screens wait for a fix; each stops listening when it comes
        for (final String screen : new String[] {"map", "ar"}) {
            // Both dialogs use the manager from LocationManager.getInstance() and each registers
            // its own runnable.
            new LocationRequiredDialog(LocationManager.getInstance(), activity, null)
                    .checkLocationAvailibility(false, false, new Runnable() {
                        @Override
                        public void run() {
                            ran.add(screen);
                        }
                    });
        }
        String gps = android.location.LocationManager.GPS_PROVIDER;
        shadow.simulateLocation(fix(gps, 54.31, 11.85, 10, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries mean both runnables ran after the single simulated location.
        assertEquals(2, ran.size());
    }
}
