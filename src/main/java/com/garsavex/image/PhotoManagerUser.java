package com.garsavex.image;

/**
 * Every class that receives an PhotoManager should implement this interface
 * 
 */
public interface PhotoManagerUser {
	/**
	 * Receives the concrete PhotoManager class, not PhotoManagerInterface.
	 */
	void setPhotoManager(PhotoManager photoManager);
}
