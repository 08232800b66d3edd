package com.garsavex.image;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsavex.activities.IActivity;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * Manages single images
 * 
 */
public interface PhotoManagerInterface {
	/**
	 * Implementations pick the format from the given Context; callers should not cache it across
	 * configurations.
	 */
	ImageFormat getCoverFlowFormat(Context context);
	
	File fetchMedia(Context context, int iMediaId, ImageFormat format) throws IOException;

	/**
	 * Unlike the media-id overload, this one also declares NoSuchAlgorithmException, so callers
	 * must handle both checked exceptions.
	 */
	File fetchMedia(Context context, String url, ImageFormat format) throws IOException, NoSuchAlgorithmException;

	void fetchMediaAsync(Context context, int iMediaId, ImageFormat format);

	/** 
	 * Downloads a file and stores it in the image cache directory in case it's modified since last download.
	 * @return true if the file was not in the cache, but stored successfully to the cache
	 */
	boolean fetchAsyncIfModified(Context context, int iMediaId, ImageFormat format,	Callable whenFinishedCallable);
	
	boolean fetch(Context context, int iMediaId, ImageFormat format) throws IOException;

	boolean fetchAsync(Context context, int iMediaId, ImageFormat format, Callable whenFinishedCallable);
	
	void resize(File sourceFile, File destFile, ImageFormat imageFormat) throws IOException;	

	boolean decorate(Context context, ImageView view, int iMediaId, ImageFormat format);

	boolean decorate(Context context, ImageView view, String url, ImageFormat format);

	void decorateAsync(Context context, ImageView view, int iMediaId, ImageFormat imageFormat);

	/**
	 * Only this overload takes the parent ListView and declares a plain Exception, so callers must
	 * catch Exception.
	 */
	void decorateAsync(Context context, ImageView view, String url, ImageFormat imageFormat, ListView parent) throws Exception;

	void decorateSplashScreen(IActivity activity, ImageView imageView);
	
	/**
	 * Handle returned by startListDownload. stop() is protected, so code outside this package ends
	 * a download through stopListDownload.
	 */
	abstract static class ListDownload {
		abstract protected void stop();
	}
	
	/** This method prepares a (small) task to load the images of the list items given from the network - if no image is downloaded yet */
	PhotoManagerInterface.ListDownload startListDownload(final Context context, final List<? extends Location> pois, final ImageFormat imageFormat);

	/** Stops the download */
	void stopListDownload(PhotoManagerInterface.ListDownload currentListDownload);
}
