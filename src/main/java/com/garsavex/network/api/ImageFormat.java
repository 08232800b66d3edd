/*
 * Lists the image sizes the server can deliver. Each constant pairs a URL suffix that ImageRequest
 * appends to the media id with the expected pixel size.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

/**
 * Enum for all available formats of POI images
 */
public enum ImageFormat {
    F52x52("/52x52", 52, 52),
    F86x86("/86x86", 86, 86),
    F100x100("/100x100", 100, 100),
	F300x200("/300x200", 300,200),
	/**
	 * Its suffix uses a hyphen, "/400-300", unlike the x form of the other two-dimension sizes.
	 */
	F400_300("/400-300", 400, 300),
    F20("/20", 20, 20),
    F40("/40", 40, 40),
    F60("/60", 60, 60),
    F80("/80", 80, 80),
    F180("/180", 180, 180),
    F240("/240", 240, 240),
    F320("/320", 320, 320),    
    F600x400("/600x400",600,400),
    F600("/600", 600, 600),
    F120("/120", 120, 120),
    F460("/460", 460, 460),
    F640("/640", 640, 640),
	/**
	 * Suffix ".tmp" with 0 by 0 expected size.
	 */
	TEMPORARY(".tmp", 0, 0);
	
	/**
	 * Cached after the first lookup and shared for the life of the process.
	 */
	private static ImageFormat defaultPreviewImageFormat = null;
    private String urlPart;
    
	private int expectedWidth;
    private int expectedHeight;
	
	private ImageFormat(String urlPart, int expectedWidth, int expectedHeight) {
		this.urlPart = urlPart;
		this.expectedWidth = expectedWidth;
		this.expectedHeight = expectedHeight;
	}
	
	public String getUrlPart() {
		return urlPart;
	}
	
    public int getExpectedWidth() {
    	return expectedWidth;
    }

    public int getExpectedHeight() {
    	return expectedHeight;
    }

	/**
	 * The first call reads the constant name from a string resource; later calls return the cached
	 * value and ignore the context. valueOf throws IllegalArgumentException if the resource does
	 * not name a constant exactly.
	 */
	public static ImageFormat getDefaultImagePreviewFormat(Context context) {
    	if(defaultPreviewImageFormat == null) {
    		String imageFormat = context.getString(R.string.poi_list_default_image_format);    		
    		defaultPreviewImageFormat = ImageFormat.valueOf(imageFormat);
    	}
    	return defaultPreviewImageFormat;
    }
}
