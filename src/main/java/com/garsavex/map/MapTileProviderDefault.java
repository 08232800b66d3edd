/*
 * Tile provider chain for one guide. It stacks three modules over directories derived from the
 * guide's map path: persistent offline tiles in the base directory, previously downloaded tiles in
 * its online subdirectory, and a network downloader that writes new tiles into that subdirectory
 * through a TileWriter. The shorter constructors fill in the default tile source, a simple
 * broadcast receiver registrar and a network availability check.
 */
package com.garsavex.map;

import android.content.Context;

import com.garsavex.helpers.StorageHelper;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderDefault extends MapTileProviderArray implements IMapTileProviderCallback {
    
    public static final String DEFAULT_TILE_SOURCE_NAME = "tiles";
    /**
     * Zoom range 0 to 18, 256-pixel tiles stored with a .png extension, under the name "tiles".
     */
    public static final ITileSource DEFAULT_TILE_SOURCE
            = new XYTileSource(DEFAULT_TILE_SOURCE_NAME, ResourceProxy.string.mapnik, 0, 18, 256, ".png", "http://tile.openstreetmap.org/");
    public static final String ONLINE_CACHE_DIRECTORY = "online";
    
	public MapTileProviderDefault(Context context, ITileSource pTileSource, int guideId) {
		// The network availability check is created here and passed down to the network provider.
		this(context, new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context),pTileSource, guideId);
	}
	public MapTileProviderDefault(Context context, int guideId) {
		this(context, DEFAULT_TILE_SOURCE, guideId);
	}
	public MapTileProviderDefault(final Context context, final IRegisterReceiver aRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck,
			final ITileSource aTileSource,
			final int guideId) {
		super(aTileSource, aRegisterReceiver);

		// local offline tile provider
        File localBaseDir = StorageHelper.getMapPath(context, guideId);
        //Set up online cache dir
        File localCacheDir = new File(localBaseDir, ONLINE_CACHE_DIRECTORY);
        
        // Receives the same directory that the cache provider below reads from, so downloaded
        // tiles are found there on later requests.
        TileWriter tileWriter = new TileWriter(localCacheDir);
        
        // Local filesystem cache for persistent offline tiles 
        final MapTileFilesystemProvider fileSystemProvider = new OfflineMapTileFileProvider(localBaseDir, aRegisterReceiver, aTileSource);
        // Modules are added in this order: the base directory first, then the download cache, then
        // the network.
        mTileProviderList.add(fileSystemProvider);
        
        final MapTileFilesystemProvider fileCacheProvider = new MapTileFileProvider(localCacheDir, aRegisterReceiver, aTileSource);
        mTileProviderList.add(fileCacheProvider);
        
        // tiles not found locally are downloaded and written to the online cache
        final MapTileNetworkProvider MapTileNetworkProvider = new MapTileNetworkProvider(context, aTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(MapTileNetworkProvider);
	}
}
