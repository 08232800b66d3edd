/*
 * Drives the app against the test API host and checks two settings it takes from the server: the
 * guide version kept in the user preferences, and the tile server the map draws from. The map test
 * opens an installed guide's chapter screen and taps its map button. It then finds the first
 * MapView in the new screen and waits until that view's tile source builds addresses on the host's
 * tiles path.
 */
package com.garsavex.network;

import static org.junit.Assert.assertEquals;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.SearchTest;
import com.garsavex.activities.ServerSideChapterActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;
import com.garsavex.TestGuides;
import com.garsavex.helpers.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void startStoresTheServersGuideVersion() throws Exception {
        MainActivity main = ApiHost.start();
        // Polled rather than asserted once, because the stored version may only change some time
        // after start returns.
        ApiHost.until("the guide version stored",
                () -> DataController.getInstance().getUserSharedPreferences(main).getGuideVersion() == 1);
    }

    @Test
    public void mapFetchesTilesFromTheTileServerTheServerNames() throws Exception {
        MainActivity main = ApiHost.start();
        AppHost.services();
        main.startActivity(ActivityHelper.createServerSideChapterIntent(main, TestGuides.install(2001), null));
        ApiHost.click(AppHost.next(ServerSideChapterActivity.class, 30000), R.id.SSCList__LowerButtonMap);
        MapActivity map = AppHost.next(MapActivity.class, 30000);
        MapView view = (MapView) SearchTest.first(map.getWindow().getDecorView(), MapView.class::isInstance);
        // Polls until both hold: the source must be an XYTileSource, and its address for the tile
        // must start with the host's tiles path.
        ApiHost.until("the tile server set", () -> view.getTileProvider().getTileSource() instanceof XYTileSource
                && ((XYTileSource) view.getTileProvider().getTileSource()).getTileURLString(new MapTile(14, 8, 5))
                        .startsWith("http://localhost/tiles/"));
        // Tile zoom 14, x 8, y 5 must map to the path 14/8/5.png, so the source builds its path as
        // zoom/x/y in that order.
        assertEquals("http://localhost/tiles/14/8/5.png",
                ((XYTileSource) view.getTileProvider().getTileSource()).getTileURLString(new MapTile(14, 8, 5)));
    }
}
