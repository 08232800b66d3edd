/*
 * Filesystem tile module that reads tiles from a directory it is given. Its loader, run on the
 * library's worker threads, maps each requested tile to a file under mDirectory using the tile
 * source's relative filename and decodes that file. The tile source is kept in a local field that
 * setTileSource updates; while it is null, no tiles load and both zoom limits are 0.
 */
package com.garsavex.map;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileFileProvider extends MapTileFilesystemProvider {
    /**
     * Read by loader threads and the zoom getters; while null, every load returns null at once.
     */
    protected ITileSource mTileSource = null;
    private class TileLoader extends MapTileModuleProviderBase.TileLoader {
        private TileLoader() {
        }

        public Drawable loadTile(MapTileRequestState pState)
                throws MapTileModuleProviderBase.CantContinueException {
            if (mTileSource == null) {
                return null;
            }
            final MapTile aTile = pState.getMapTile();
            Drawable drawable = null;
            // The tile source supplies the relative path, so the same tile resolves to the same
            // file under any directory passed in.
            File file = new File(mDirectory, mTileSource
                    .getTileRelativeFilenameString(aTile));
            // A missing file leaves the result null without touching the disk.
            if (file.exists()) {
            	try {
                    drawable = mTileSource.getDrawable(file.getPath());
                    
                    // A file that exists but decodes to null is deleted, so the next request for
                    // this tile does not hit the same file.
                    if (drawable == null) {
                        file.delete();
                    }
                } catch (BitmapTileSourceBase.LowMemoryException e) {
                    Log.w("garsavex", "Memory low, cannot load tile! " + aTile);
                    // Low memory ends this load with CantContinueException instead of returning
                    // null.
                    throw new CantContinueException(e);
                }
            }
            return drawable;
        }
    }

    protected File mDirectory = null;
    public MapTileFileProvider(final File aDirectory,
			final IRegisterReceiver aRegisterReceiver,
			final ITileSource aTileSource) {
		super(aRegisterReceiver, aTileSource);
        mDirectory = aDirectory;
        mTileSource = aTileSource;
	}
    public MapTileFileProvider(final File aDirectory,
                               final IRegisterReceiver aRegisterReceiver,
                               final ITileSource aTileSource,
                               final long aMaximumCachedFileAge) {
        super(aRegisterReceiver, aTileSource, aMaximumCachedFileAge);
        mDirectory = aDirectory;
        mTileSource = aTileSource;
    }

    @Override
    public void setTileSource(final ITileSource aTileSource) {
        // The local copy has to follow every change because loadTile and the zoom getters read it
        // rather than any superclass state.
        mTileSource = aTileSource;
        super.setTileSource(aTileSource);
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }
    
    @Override
    public int getMaximumZoomLevel() {
    	return (mTileSource != null) ? mTileSource.getMaximumZoomLevel() : 0;
    }
    
    @Override
    public int getMinimumZoomLevel() {
    	return (mTileSource != null) ? mTileSource.getMinimumZoomLevel() : 0;
    }
}
