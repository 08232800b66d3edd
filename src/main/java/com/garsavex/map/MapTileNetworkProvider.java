/*
 * Download module for map tiles: each request on a worker thread either gets a locally drawn
 * offline placeholder, when the network manager reports offline or no network, or is fetched as a
 * TileRequest built from the tile source's URL. A downloaded tile is buffered in memory, written
 * to the filesystem cache if one was given, and decoded from that same buffer. Only online tile
 * sources are accepted; any other source leaves the provider inactive. The offline placeholder is
 * drawn once and shared across threads through a synchronized getter.
 */
package com.garsavex.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkManagerInterface.Status;
import com.garsavex.network.map.TileRequest;
import com.garsavex.network.map.TileResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;

public class MapTileNetworkProvider extends MapTileModuleProviderBase {
	
    /**
     * Null whenever the configured source is not an online source; the loader then returns null
     * for every tile.
     */
    private OnlineTileSourceBase mTileSource = null;
    private final IFilesystemCache mFilesystemCache;
    private final NetworkManagerInterface mNetworkManager;
    /**
     * Drawn on first use by getOfflineTile and kept for later offline requests.
     */
    private Bitmap mOfflineTile = null;
    private final int mOfflineTileBackgroundColor;
    private final Drawable mOfflineTileIcon;
    private final INetworkAvailablityCheck mNetworkAvailablityCheck;
    
	
    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		protected Drawable loadTile(MapTileRequestState pState) throws CantContinueException {
			Log.d("garsavex", "Calling Network Provider");
			Drawable drawable = null;

			if (mTileSource == null) {
	            return null;
	        }
			
			// The same status check is repeated in getMinimumZoomLevel, so the offline branch and
			// the zoom range react to the same states.
			NetworkManagerInterface.Status status = mNetworkManager.getStatus(null);
            if (status == Status.OFFLINE || status == Status.NETWORK_UNAVAILABLE) {
                // Use offline tile
                tileLoaded(pState, getOfflineTile());
                return null;
            } else {
            	// Online download of tile
            	final MapTile aTile = pState.getMapTile();
	            TileRequest request = null;
	            try {
	            	URL url = new URL(mTileSource.getTileURLString(aTile));
	            	// The request carries only the host and the file part of the URL, which holds
	            	// the path and any query string.
	            	request = new TileRequest(url.getHost(), url.getFile());
	            }
	            catch (final MalformedURLException e) {
	            	Log.e("garsavex", "Cannot download tiles from this URL:" + mTileSource.getTileURLString(aTile), e);
	                // A URL the source cannot form aborts this load with CantContinueException.
	                throw new CantContinueException(e);
	            }
	            
	            TileResponse response = mNetworkManager.execute(request);
	            
	            // A null or failed response skips decoding and leaves the result null, logging the
	            // response's exception when there is one.
	            if (response != null && !response.requestFailed()) {
	                InputStream networkStream = response.getStream();
	                InputStream decodeStream = null;
	                try {
	                    if (mFilesystemCache != null) {
							// Save a copy of the tile in cache
							final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
							// The network stream can be read once, so it is copied into memory to
							// serve both the cache write and the decode.
							StreamUtils.copy(networkStream, dataStream);
							final ByteArrayInputStream cachedCopy = new ByteArrayInputStream(dataStream.toByteArray());
							decodeStream = cachedCopy;
							mFilesystemCache.saveFile(mTileSource, aTile, cachedCopy);
							// saveFile consumes the buffered stream; reset rewinds it to the first
							// byte so getDrawable below decodes the full tile.
							cachedCopy.reset();
					    } else {
					    	decodeStream = networkStream;
					    }
					    drawable = mTileSource.getDrawable(decodeStream);

	                } catch (final IOException e) {
	                	// A failed save or decode is only logged; the method then returns null.
	                	Log.e("garsavex", "Could not save tile...", e);
	                } catch (final BitmapTileSourceBase.LowMemoryException e) {
	                	Log.e("garsavex", "LowMemoryException while loading tile...");
                        // Low memory ends this load with CantContinueException instead of
                        // returning null.
                        throw new CantContinueException(e);
	                } finally {
	                    try {
	                        networkStream.close();
	                        // decodeStream may be the same stream as networkStream when there is no
	                        // cache; closing it twice is caught here.
	                        if (decodeStream != null) {
	                            decodeStream.close();
	                        }
	                    } catch (final IOException ignored) {
	                    }
	                }					
	            } else {
	            	Log.d("garsavex", "map tile download failed", response == null ? null : response.getException());
	            }
            }

			return drawable;
		}
		
    }
    
    public MapTileNetworkProvider(Context context, ITileSource pTileSource, IFilesystemCache pFilesystemCache,
    		INetworkAvailablityCheck pNetworkAvailablityCheck) {
        // Download thread count and pending queue size both come from integer resources.
        super(
        		context.getResources().getInteger(R.integer.map_threads_download), 
        		context.getResources().getInteger(R.integer.map_threads_download_queue_size)
        );
        // Routed through setTileSource so that a non-online source leaves mTileSource null.
        setTileSource(pTileSource);
        mFilesystemCache = pFilesystemCache;
        mNetworkAvailablityCheck = pNetworkAvailablityCheck;
        mNetworkManager = NetworkManager.getInstance(context);
        
        Resources res = context.getResources();
        // The background color and the centered icon are captured here and used only when the
        // offline placeholder is first drawn.
        mOfflineTileBackgroundColor = res.getColor(R.color.BackgroundOfflineTile);
        mOfflineTileIcon = res.getDrawable(R.drawable.tabbar_icon_offline);
	}

	
	@Override
	protected String getName() {
		return "garsavex OSM tile downloader";
	}

	@Override
	protected String getThreadGroupName() {
		return "downloader";	
	}
	
	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	 @Override
    public int getMinimumZoomLevel() {
		 
        NetworkManagerInterface.Status status = mNetworkManager.getStatus(null);
        
		// While offline or without network the lower limit drops to 0, whatever the source's own
		// minimum is.
		if (status != null && (status == Status.OFFLINE
                || status == Status.NETWORK_UNAVAILABLE)) {
            return  0;
        }
		
		return (mTileSource != null) ? mTileSource.getMinimumZoomLevel() : 0;
	 }
    @Override
    public int getMaximumZoomLevel() {
        NetworkManagerInterface.Status status = mNetworkManager.getStatus(null);
        
		if (status != null && (status == Status.OFFLINE
                || status == Status.NETWORK_UNAVAILABLE)) {
            return (mTileSource != null) ? mTileSource.getMaximumZoomLevel() : 0;
        } else {
        	return (mTileSource != null) ? mTileSource.getMaximumZoomLevel() : 0;
        }
    }
    
    // Set tile source if online tile source
    @Override
    public void setTileSource(ITileSource tileSource) {
        // Any source that is not an OnlineTileSourceBase, including null, turns the provider off
        // by clearing the field.
        if (tileSource instanceof OnlineTileSourceBase) {
        	mTileSource = (OnlineTileSourceBase) tileSource;
        } else {
        	mTileSource = null;
        }
    }

    
	@Override
	protected Runnable getTileLoader() {
        return new TileLoader();
	}
	
	/**
	 * Synchronized so that concurrent loader threads do not draw the shared placeholder twice.
	 */
	private synchronized Drawable getOfflineTile() {
        if (mOfflineTile == null) {
            int tileSize = TileSystem.getTileSize();
            mOfflineTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(mOfflineTile);
            c.drawColor(mOfflineTileBackgroundColor);

            int width = mOfflineTileIcon.getMinimumWidth();
            int height = mOfflineTileIcon.getMinimumHeight();
            // Centers the icon in the tile: with a 256-pixel tile and a 48-pixel icon the bounds
            // run from 104 to 152 on each axis.
            mOfflineTileIcon.setBounds((tileSize-width)/2,(tileSize-height)/2,(tileSize+width)/2,(tileSize+height)/2);
            mOfflineTileIcon.draw(c);
        }

        // Each caller gets a new BitmapDrawable over a bitmap created from the cached one, not the
        // cached bitmap itself.
        return new BitmapDrawable(Bitmap.createBitmap(mOfflineTile));
    }
	
}
