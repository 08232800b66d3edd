package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.api.ImageFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Helper class to provide easy access to files and folder to store into
 */
public class StorageHelper {
	public static final int BUFFERED_STREAM_DEFAULT_SIZE = 32768;
	public static final String IMAGE_PATH_PART = ".img";
	public static final String MAPS_PATH_PREFIX = ".maps/guide-";
	public static final String MAPS_OFFLINE_STORAGE = ".offline";
	public static final String MEDIA_PATH_PART = ".media";
	public static final String CHAPTER_MEDIA_PATH_PART = ".chaptermedia";
	public static final String EXT_PHOTO_PATH_FORMAT = "%1$s/%2$s/%3$s/%4$s-%5$s";
	public static final String PHOTO_PATH_FORMAT = "%1$s/%2$02d/%3$d-%4$s";

  public interface FileRenamer {
    String doRename(String oldName) throws Exception;
  }

	/**
	 * Prepare the photo path for the image of the given location
	 *
	 * @param context
	 * @param poiId
	 * @return
	 */
	public static File preparePhotoPath(Context context, int poiId, ImageFormat format) {
		// Ids are bucketed by their last two digits. For example, id 12345 gives
		// ".img/45/12345-<format>", and id 7 gives ".img/07/7-<format>".
		Formatter formatter = new Formatter();
		String relativeFilePath = formatter.format(PHOTO_PATH_FORMAT, IMAGE_PATH_PART, poiId % 100, poiId, format.toString()).toString();
		File destinationFile = new File(configuredAbsoluteFilePath(context, relativeFilePath));
		createParentDir(destinationFile);
		return destinationFile;
	}


	/**
	 * Generate file path for an image loaded by external url
	 * @param context
	 * @param url the url
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static File preparePhotoPath(Context context, String url, ImageFormat format) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The same url always maps to the same file. The first two hex characters of the hash
		// become a bucket folder.
		String hash = generateIdentifier(url);
		Formatter formatter = new Formatter();
		// When no format is given, "full" is used as the file suffix.
		String relativeFilePath = formatter.format(EXT_PHOTO_PATH_FORMAT, IMAGE_PATH_PART, context.getString(R.string.misc_photos_folder), hash.substring(0,2), hash, format!=null?format.toString():"full").toString();
		File destinationFile = new File(configuredAbsoluteFilePath(context, relativeFilePath));
		createParentDir(destinationFile);
		return destinationFile;
	}
	
	/**
	 * Like getMediaPath, but also creates the parent folders, so the file can be written straight
	 * away.
	 */
	public static File prepareMediaPath(Context context, int mediaId, ImageFormat format) {
		File destinationFile = getMediaPath(context, mediaId, format);
		createParentDir(destinationFile);
		return destinationFile;
	}

	public static File prepareChapterMediaPath(Context context, Language guideLanguage, int chapterId, int mediaId, ImageFormat format) {
		File destinationFile = getChapterMediaPath(context, guideLanguage, chapterId, mediaId, format);
		createParentDir(destinationFile);
		return destinationFile;
	}
	
	public static File getChapterMediaPath(Context context, Language guideLanguage, int chapterId,
			int mediaId, ImageFormat format) {
		Formatter formatter = new Formatter();
		// Uses the same last-two-digits bucketing as the photo path, under the chapter and
		// language folder.
		String relativeFilePath = formatter.format(
				PHOTO_PATH_FORMAT,
				getChapterMediaBasePathPart(guideLanguage, chapterId),
      			mediaId % 100,
      			mediaId,
      			format!=null?format.toString():"full"
      		).toString();
		return new File(configuredAbsoluteFilePath(context, relativeFilePath));
	}
	
	public static File getChapterMediaBasePath(Context context, Language guideLanguage, int chapterId) {
		return new File(configuredAbsoluteFilePath(context, getChapterMediaBasePathPart(guideLanguage, chapterId)));
	}
	/**
	 * For example, chapter 3 gives ".chaptermedia/3/<language>". The language's toString() is used
	 * as the folder name.
	 */
	private static String getChapterMediaBasePathPart(Language guideLanguage, int chapterId) {
		return String.format(
			"%s/%d/%s",
			CHAPTER_MEDIA_PATH_PART,
			chapterId,
    		guideLanguage
    		);
	}

	public static File getMediaPath(Context context, int mediaId, ImageFormat format) {
		Formatter formatter = new Formatter();
		String relativeFilePath = formatter.format(
				PHOTO_PATH_FORMAT,
				MEDIA_PATH_PART,
      			mediaId % 100,
      			mediaId,
      			format!=null?format.toString():"full"
      		).toString();
      	return new File(configuredAbsoluteFilePath(context, relativeFilePath));
	}

	
	
	public static File getOfflineStorePath(Context context) {
		return new File(configuredAbsoluteFilePath(context, MAPS_OFFLINE_STORAGE));
	}
	
    /**
     * Get the local file for maps
     *
     * @param context
     * @param guideId
     * @return
     */
    public static File getMapPath(Context context, int guideId) {

        return new File(configuredAbsoluteFilePath(context, MAPS_PATH_PREFIX + guideId));
    }

	/**
	 * Joins assets that are split into several numbered parts into a single file.
	 * 
	 * All asset parts following the given file name format will be copied until an FileNotFoundException occurs. 
	 * 
	 * 
	 * @param context used for getting asset manager
	 * @param destinationFilePath target filename
	 * @param largeAssetFileNameFormat file name format, e.g. mydatabase.db.%d   For the first iteration the %d will be replaced by 0, for the next iteration by 1, etc.
	 * @throws IOException
	 */
	public static void copyLargeAsset(Context context,
			File destinationFilePath, String largeAssetFileNameFormat) throws IOException {
		
		// The target is emptied first, because the parts below are appended.
		if(destinationFilePath.exists()) {
			destinationFilePath.delete();
		}
		
		createParentDir(destinationFilePath);
		destinationFilePath.createNewFile();
		
		// Opened in append mode. Parts are written in index order 0, 1, 2 and so on, so the result
		// is their concatenation.
		OutputStream out = new FileOutputStream(destinationFilePath, true);
		try {
		int i = 0;
        AssetManager assetManager = context.getAssets();
    		
        while(true)
        {
        	String filePartName = String.format(largeAssetFileNameFormat, i);
        	InputStream inputStream;
        		
          	try {
        		// The first missing index ends the copy. Parts after a gap are ignored. If part 0
        		// is missing, the result is an empty file.
        		inputStream = assetManager.open(filePartName);
        	} catch(FileNotFoundException e) {
        		out.close();
        		return;
        	}
        		
        	byte[] buf = new byte[1024];
            int len;
            try {
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            } finally {
            inputStream.close();
            }
            i++;
        }
		} finally {
			out.close();
		}
	}
	
    
	
	/**
	 * Helper method to create parent directory for a given file
	 *
	 * @param target
	 */
	public static void createParentDir(File target) {
  		if (target != null) {
			File parentDir = target.getParentFile();
  			// A plain file where the parent directory should be is removed so that mkdirs can
  			// create the directory.
  			if (parentDir.exists() && parentDir.isFile()) {
				parentDir.delete();
			}
  			// A failure to create the folder is only logged. Callers find out when they try to
  			// write the file.
  			if (!parentDir.exists() && !parentDir.mkdirs()) {
				Log.w("garsavex", "Cannot create parent directory: " + parentDir.getAbsolutePath());
  			}
  		}
  	}

	/**
	 * Delete the given directory recursively
	 *
	 * @param directory
	 * @param withProgressMessages
	 * @param progressHandler
	 * @param progressMessageId
	 * @param msgPayload
	 * @return true if succeed without errors
	 */
	public static boolean deleteDirectory(File directory, boolean withProgressMessages, Handler progressHandler, int progressMessageId, Object msgPayload) {
		boolean success = true;
		// A directory that does not exist counts as already deleted.
		if (!directory.exists()) {
			return success;
		}
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				// Nested directories send no progress. Progress covers only the top-level entries,
				// and the last message reports (n-1)/n.
				deleteDirectory(file, false, null, 0, null);
			} else {
				file.delete();
			}
			if (withProgressMessages) {
				sendProgressMessage(progressHandler, progressMessageId, i, files.length, msgPayload);
			}
		}
		// The result depends only on this final delete, which fails if any child is still present.
		return directory.delete();
	}

	/**
	 * Read storage setting (see properties) and return the resulting absolute path to the given path within the configured
	 * storage root.
	 *
	 * @param context
	 * @param relativeFilePath
	 * @return
	 */
	public static String configuredAbsoluteFilePath(Context context, String relativeFilePath) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sdCardValue = context.getString(R.string.prefs_storage_value_sdcard);
		String internalValue = context.getString(R.string.prefs_storage_value_internal);

		// "-1" marks a storage choice that was never made.
		String unsetValue = "-1";
		String setting = prefs.getString("STORAGE", unsetValue);
		String confSetting = setting;

		String state = Environment.getExternalStorageState();
		boolean isWriteable = Environment.MEDIA_MOUNTED.equals(state);

		// The first call stores the choice based on the current mount state. Later calls keep that
		// stored choice.
		if (unsetValue.equals(setting)) {
			// neither System default nor explicitly set, determine from availability of ext storage
			setting = isWriteable ? sdCardValue : internalValue;

			// store choice
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("STORAGE", setting);
			// commit() writes synchronously, so the choice is already stored when the path is
			// returned.
			edit.commit();
		} else if (sdCardValue.equals(setting) && !isWriteable) {
			// SDCard mount does not exist or not available, but required? -> fallback to internal mem
			setting = internalValue;
		}
		if (!setting.equals(confSetting)) {
		}
		// A stored sdcard choice that falls back to internal storage while unmounted is not
		// overwritten. It applies again once the card is mounted.
		if (sdCardValue.equals(setting)) {
        	// The parts are joined without an added separator, so the separators must come from
        	// the app-root string and the relative path.
        	return Environment.getExternalStorageDirectory() + String.format(context.getResources().getString(R.string.external_storage_app_root),
                                                                             context.getResources().getString(R.string.java_package)) + relativeFilePath;
		} else {
			return new File(context.getFilesDir(), relativeFilePath).getAbsolutePath();
		}

	}

	/**
	 * Get the available disk space (attempt with fallback to unlimited)
	 *
	 * @param ctxt
	 * @return
	 */
	public static long freeBytesOnStorage(Context ctxt) {
		String absoluteFilePath = configuredAbsoluteFilePath(ctxt, "");
		try {
			StatFs dataStat = new StatFs(absoluteFilePath);
			// The cast to long happens before the multiplication so large volumes do not overflow
			// int.
			return (long) dataStat.getBlockSize() * dataStat.getFreeBlocks();
		} catch (Exception e) {
			Log.e("garsavex", "could not determine free space with " + absoluteFilePath, e);
		}
		// Any failure reports unlimited space, so space checks pass when the size is unknown.
		return Long.MAX_VALUE;
	}


	/**
	 * Write the data of the input stream to the given file
	 *
	 * @param in                    the input stream
	 * @param targetFile            the file to write to
	 * @param streamLength          the expected length of the input stream
	 * @param progressMessageHandler message handler for progress messages (optional, may be null)
	 * @param progessMessageId      message ID to use when reporting progress to given message handler (may be 0 if no message handler is provided)
	 * @param msgPayload            message payload for progress messages (may be null)
	 * @throws java.io.IOException general IO error (e.g. if no space left)
	 */
	public static void writeInputStreamToFile(InputStream in, File targetFile, long streamLength, Handler progressMessageHandler,
                                              int progessMessageId, Object msgPayload) throws IOException {
		sendProgressMessage(progressMessageHandler, progessMessageId, 0, streamLength, msgPayload);

		if (targetFile.exists()) {
			targetFile.delete();
		}

		FileOutputStream out = new FileOutputStream(targetFile);
		BufferedOutputStream bout = new BufferedOutputStream(out, BUFFERED_STREAM_DEFAULT_SIZE);
		BufferedInputStream bin = new BufferedInputStream(in, BUFFERED_STREAM_DEFAULT_SIZE);
		try {
		int len;
		byte[] buf = new byte[2048];
		long total = 0;

		while ((len = bin.read(buf)) > 0) {
			bout.write(buf, 0, len);
			total += len;

			// A message is sent while total / 4096 is a multiple of 10. For example, 2048 gives 0
			// and is sent, 4096 gives 1 and is not sent, and 40960 gives 10 and is sent. One
			// window can produce several messages.
			if (((int) (total / 4096) % 10) == 0) {
				sendProgressMessage(progressMessageHandler, progessMessageId, total, streamLength, msgPayload);
			}
		}

		bout.flush();
		} finally {
			try {
				bin.close();
			} finally {
				bout.close();
			}
		}
		// The final report is always 100%, whatever byte count was actually read.
		sendProgressMessage(progressMessageHandler, progessMessageId, streamLength, streamLength, msgPayload);
	}

	public static void tarExtract(InputStream in, File mTargetDirectory, long streamLength, Handler progressMessageHandler,
			int progessMessageId, Object msgPayload, FileRenamer fileRenamer) throws IOException, Exception {

		TarInputStream tis = new TarInputStream(new BufferedInputStream(in, BUFFERED_STREAM_DEFAULT_SIZE * 10));

		TarEntry entry;
		long total = 0;
		long countFile = 0;
		byte data[] = new byte[BUFFERED_STREAM_DEFAULT_SIZE];

		mTargetDirectory.mkdirs();
		String targetCanonicalPath = mTargetDirectory.getCanonicalPath();
		// The trailing separator stops a sibling directory such as "guide2" from matching the
		// prefix "guide".
		String targetCanonicalPrefix = targetCanonicalPath.endsWith(File.separator) ? targetCanonicalPath : targetCanonicalPath + File.separator;

		for (countFile = 0, entry = tis.getNextEntry(); entry != null; entry = tis.getNextEntry()) {
			File destPath = null;
			if (fileRenamer == null) {
				destPath = new File(mTargetDirectory, entry.getName());
			} 
			else {
				// The renamed name, not the name in the archive, decides the location and is what
				// gets checked below.
				destPath = new File(mTargetDirectory, fileRenamer.doRename(entry.getName()));
			}

			String destCanonicalPath = destPath.getCanonicalPath();
			// Any entry that resolves outside the target directory aborts the whole extraction.
			// Entries already written are kept.
			if (!destCanonicalPath.equals(targetCanonicalPath) && !destCanonicalPath.startsWith(targetCanonicalPrefix)) {
				throw new IOException("Tar entry is outside of the target directory: " + entry.getName());
			}

			if (!entry.isDirectory()) {
				int bytesRead;
				// No parent folders are created for files, so each file's directory must already
				// exist or appear earlier in the archive.
				OutputStream entryStream = new FileOutputStream(destPath);
				// read() returns -1 at the end of the current entry, not at the end of the
				// archive.
				try {
				while ((bytesRead = tis.read(data, 0, data.length)) != -1) {
					entryStream.write(data, 0, bytesRead);
				}
				} finally {
				entryStream.close();
				}
				// Progress counts the sizes from the entry headers, measured against the
				// compressed or overall streamLength.
				total += entry.getSize();
				// only files are counted for progress reporting
				if (countFile++ % 50 == 0) {
					sendProgressMessage(progressMessageHandler, progessMessageId, total, streamLength, msgPayload);
				}
			} else {
				destPath.mkdir();
			}
		}
	}

	/**
	 * Puts a progress message (message id: messageType) to the given handler
	 * @param handler the handler
	 * @param messageType message type to use to identify a message
	 * @param current current progress
	 * @param max maximum progress 
	 * @param payload Object payload. Retrieve in handler with msgPayload = (Object) msg.obj
	 */
	public static void sendProgressMessage(Handler handler, int messageType, long current,
                                           long max, Object payload) {
		if (handler != null) {
			Message progressMsg = handler.obtainMessage();
			progressMsg.what = messageType;
			// When max is 0 or less, arg1 and arg2 are left unset and only the payload is sent.
			if (max > 0) {
				// The calculation is done in long to avoid overflow. For example, 2048 of 8192
				// gives 25.
				int percentage = (int)(current * 100 / max);
				progressMsg.arg1 = percentage;
				progressMsg.arg2 = 100;
			}
			progressMsg.obj = payload;
			handler.sendMessage(progressMsg);
		}
	}
	
	
	private static String generateIdentifier(String url) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] bytesOfMessage = url.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		return toHex(thedigest);
	}
	
	private static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// For a 16-byte MD5 the pattern is "%032X", which keeps leading zeros and always gives 32
		// uppercase hex characters.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}


	public static String getRealPathFromUri(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		try {
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}
}
