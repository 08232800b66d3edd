/*
 * Writes downloaded tile streams to files under a root directory, at the relative path the tile
 * source gives for each tile. saveFile is synchronized, so concurrent saves on one writer run one
 * at a time. It returns false when the parent directory is still missing after a short wait, or
 * when the copy fails.
 */
package com.garsavex.map;

import com.garsavex.helpers.StorageHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class TileWriter implements IFilesystemCache {

	private File mDirectory;
	
	public TileWriter(File dir) {
		mDirectory = dir;
	}
	
	@Override
	public synchronized boolean saveFile(ITileSource pTileSource, MapTile pTile, InputStream pStream) {
		final File file = new File(mDirectory, pTileSource.getTileRelativeFilenameString(pTile));
		StorageHelper.createParentDir(file);
		
		final File parent = file.getParentFile();
		// The parent directory may appear late, so one 500 ms wait is allowed before giving up; an
		// interrupt only cuts the wait short.
		if (!parent.exists()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			if (!parent.exists()) {
				return false;
			}
		}
		
		BufferedOutputStream bufferedOutputStream = null;

		try {
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()),
					StreamUtils.IO_BUFFER_SIZE);
			StreamUtils.copy(pStream, bufferedOutputStream);
		} catch (final IOException e) {
			return false;
		} finally {
			// The output is closed whether or not the copy succeeds; the input stream is left for
			// the caller to close.
			if (bufferedOutputStream != null) {
				StreamUtils.closeStream(bufferedOutputStream);
			}
		}
		return true;
	}

}
