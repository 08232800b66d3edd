package com.garsavex.location;

import android.content.Context;
import android.location.Location;

import com.garsavex.DataController;
import com.garsavex.models.Guide;

/**
 * The FakeLocationManager which is used if no physical location source shall
 * be used. It simply submits a location with the position of the guide that is
 * chosen. Thus, guides which do not provide a position can be used in that
 * case.
 */
public class FakeLocationManager extends LocationManager {
    /** The guide's gps position */
    static Location mGuideLocation;

    private FakeLocationManager() {
        // private so instances are only created via getInstance()
    }

    /**
     * Creates a new instance positioned at the current guide's location and
     * stores it as the LocationManager instance.
     */
    public static FakeLocationManager getInstance() {
        // Every call replaces the shared mInstance, so LocationManager.getInstance() returns this
        // fake afterwards.
        mInstance = new FakeLocationManager();

        // The guide position is copied once here; a later guide change only takes effect on the
        // next getInstance() call.
        Guide guide = DataController.getInstance().getCurrentGuide();
        mGuideLocation = new Location("dummy");
        mGuideLocation.setLatitude(guide.getLatitude());
        mGuideLocation.setLongitude(guide.getLongitude());

        return (FakeLocationManager) mInstance;
    }

    @Override
    public Location getLastKnownLocation(Context context) {
        // Ignores the context and never touches a system location service.
        return mGuideLocation;
    }
}
