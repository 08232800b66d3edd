/*
 * Static helpers that read a properties file from the app's assets and read or write one
 * Java-serialized object to a file. Each method logs or prints its I/O errors instead of throwing,
 * so callers see failure only as a null return or, when writing, not at all. Streams are released
 * through the null-tolerant close helper in finally blocks.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class FileHelper {
	public static Properties loadProperties(Context context, String properties_file) {
		Properties properties = null;
		InputStream inputStream = null;
		try {
			// The name is opened from the packaged assets, not the file system.
			inputStream = context.getResources().getAssets().open(properties_file);
			
			properties = new Properties();
			properties.load(inputStream);
			
			Log.d("garsavex", "The properties are now loaded: " + properties);
		} catch (IOException e) {
			Log.e("garsavex", "Failed to open property file " + properties_file );
			e.printStackTrace();
			properties = null;
		} finally {
			closeQuietly(inputStream);
		}
		
		return properties;
	}

	public static Object loadObject(File file) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		Object object;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			object = ois.readObject();
		} catch (Exception e) {
			object = null;
			e.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
		return object;
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeObject(Object object, File file) {
		ObjectOutputStream stream;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			stream = new ObjectOutputStream(fos);
			stream.writeObject(object);
			stream.flush();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the file stream again after the object stream closed it is harmless, and it
			// also releases the file when writing threw before that close.
			closeQuietly(fos);
		}
		
	}
}
