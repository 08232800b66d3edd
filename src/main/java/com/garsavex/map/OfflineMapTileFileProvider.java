/*
 * Tile file provider that works out its zoom range from the tile directories actually present on
 * disk. Each bound is probed on first request and then cached, with -1 meaning not yet computed.
 * If no directory is found, the bound falls back to the tile source's value.
 */
package com.garsavex.map;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class OfflineMapTileFileProvider extends MapTileFileProvider{
	
    private int mMaximumZoomLevel;
    private int mMinimumZoomLevel;
	
	public OfflineMapTileFileProvider(final File folder,
			final IRegisterReceiver aRegisterReceiver, final ITileSource aTileSource) {
		super(folder, aRegisterReceiver , aTileSource);

	    mMaximumZoomLevel = -1;
        mMinimumZoomLevel = -1;
	}
	
	public OfflineMapTileFileProvider(final File folder,
			final IRegisterReceiver aRegisterReceiver, final ITileSource aTileSource, final long aMaximumCachedFileAge) {
		super(folder, aRegisterReceiver , aTileSource, aMaximumCachedFileAge);

	    mMaximumZoomLevel = -1;
        mMinimumZoomLevel = -1;
	}

	@Override
	public int getMinimumZoomLevel() {
		// Probes zooms 0 to 22 upward with a sample tile at x=y=42, and checks the directory two
		// levels above its file path; for a path laid out as zoom/x/y, that directory depends only
		// on the zoom.
		if (mMinimumZoomLevel < 0) {
			for (int i = 0; i <= 22; i++) {
				MapTile tile = new MapTile(i, 42, 42);
				File file = new File(mDirectory, mTileSource.getTileRelativeFilenameString(tile));
				File downloaded_dir = file.getParentFile().getParentFile();
				if (downloaded_dir.isDirectory()&&downloaded_dir.exists()) {
					mMinimumZoomLevel = i;
					break;
				}
			}
			// No matching directory on disk, so the tile source's own minimum is used.
			if (mMinimumZoomLevel < 0) {
				mMinimumZoomLevel = mTileSource.getMinimumZoomLevel();
			}
		}
		
    	return mMinimumZoomLevel;
	}

    @Override
    public int getMaximumZoomLevel() {
    	if (mMaximumZoomLevel < 0) {
    		// Scans downward from 22, so the first directory found is the highest zoom level on
    		// disk.
    		for (int i = 22; i >= 0; i--) {
    			MapTile tile = new MapTile(i, 42, 42);
				File file = new File(mDirectory, mTileSource.getTileRelativeFilenameString(tile));
				File downloaded_dir = file.getParentFile().getParentFile();
				if (downloaded_dir.isDirectory()&&downloaded_dir.exists()) {
					mMaximumZoomLevel = i;
					break;
				}
    		}
    		if (mMaximumZoomLevel < 0) {
	    		mMaximumZoomLevel = mTileSource.getMaximumZoomLevel();
    		}
    	}
    	
    	return mMaximumZoomLevel;
    }
}
