/*
 * Stores each Serializable object in its own file in the offline store directory. The file name
 * carries the write time in milliseconds, a sequence number and the flags, so lookups filter files
 * by name without opening them. readAndRemoveIterator collects matching names, sorts them and
 * returns an iterator that deserializes them one at a time, oldest first, deleting each file once
 * it has been read. serialize is synchronized, so two writes in the same millisecond get different
 * sequence numbers.
 */
package com.garsavex.network.offline;

import android.content.Context;
import android.util.Log;

import com.garsavex.helpers.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSystemStore implements SerializationStore {

	private static final String FILENAME_PREFIX = "req-";
	private static final String FILENAME_SUFFIX = ".ser";
	private static final String FILENAME_DELIMITER = "-";
	/**
	 * Matches names like "req-1700-2-48.ser", where the groups are timestamp, sequence and flags;
	 * a negative flags value adds an extra "-", so that name never matches.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(FILENAME_PREFIX+"(\\d+)"+FILENAME_DELIMITER+"(\\d+)"+FILENAME_DELIMITER+"(\\d+)"+FILENAME_SUFFIX);
	private static final int FILENAME_PATTERN_TIMESTAMP_GROUP = 1;
	private static final int FILENAME_PATTERN_SEQUENCE_GROUP = 2;
	private static final int FILENAME_PATTERN_FLAGS_GROUP = 3;

	private final File mDirectory;

	public FileSystemStore(Context context) {
		mDirectory = StorageHelper.getOfflineStorePath(context);
	}

	@Override
	public synchronized void serialize(Serializable object, int flags) throws IOException {
		long timestamp = System.currentTimeMillis();
		// The sequence restarts at 0 for each call, and nextFile increments it before use, so the
		// first candidate name ends in sequence 1.
		AtomicInteger sequence = new AtomicInteger(0);
		File file;
		FileOutputStream fos;
		ObjectOutputStream oos;

		// Each name that already exists moves on to the next sequence, so a second write in the
		// same millisecond with the same flags becomes "-2-".
		for(file = nextFile(timestamp, flags, sequence); file.exists(); file = nextFile(timestamp, flags, sequence));

		StorageHelper.createParentDir(file);
		fos = new FileOutputStream(file);
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.close();
		} catch (IOException e) {
			fos.close();
			file.delete();
			throw e;
		} finally {
			fos.close();
		}
	}

	private File nextFile(long timestamp, int flags, AtomicInteger sequence) {
		File file = new File(mDirectory, FILENAME_PREFIX+timestamp+FILENAME_DELIMITER+sequence.addAndGet(1)+FILENAME_DELIMITER+flags+FILENAME_SUFFIX);
		return file;
	}

	@Override
	public boolean hasSerializedData(int selectionFlags) {
		int flags;
		boolean found = false;
		File[] allFiles = mDirectory.listFiles();

		if (allFiles != null) {
			for (File file : allFiles) {
				Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
				if(matcher.matches()) {
					// FLAG_RETRIEVE_ALL accepts any well-formed file name without looking at its
					// flags.
					if(selectionFlags == Integer.MAX_VALUE) {
						found = true;
						break;
					}
					flags = Integer.parseInt(matcher.group(FILENAME_PATTERN_FLAGS_GROUP));
					// Every selection bit must be present in the file's flags: selecting 16
					// matches a file with 48 but not one with 32, and selecting 0 matches any
					// file.
					if ((selectionFlags & flags) == selectionFlags) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	@Override
	public <T> ReadAndRemoveIterator<T> readAndRemoveIterator(Class<T> type, int selectionFlags) {
		File[] allFiles = mDirectory.listFiles();
		int flags;
		List<DeserializedDataWrapper<T>> data = new ArrayList<DeserializedDataWrapper<T>>();

		if (allFiles != null) {
			for (File file : allFiles) {
				Matcher matcher = FILENAME_PATTERN.matcher(file.getName());
				if(matcher.matches()) {
					try {
						DeserializedData<T> d = new DeserializedData<T>();
						d.timestamp = Long.parseLong(matcher.group(FILENAME_PATTERN_TIMESTAMP_GROUP));
						d.sequence = Integer.parseInt(matcher.group(FILENAME_PATTERN_SEQUENCE_GROUP));
						d.flags = Integer.parseInt(matcher.group(FILENAME_PATTERN_FLAGS_GROUP));

						// Names whose digit groups overflow int or long raise
						// NumberFormatException and are skipped by the catch below.
						if (selectionFlags == Integer.MAX_VALUE || (d.flags & selectionFlags) == selectionFlags) {
							DeserializedDataWrapper<T> dataWrapper = new DeserializedDataWrapper<T>();
							dataWrapper.data = d;
							dataWrapper.file = file;
							data.add(dataWrapper);
						}
					} catch (NumberFormatException e) {
						// can (and should) be ignored
					}
				}
			}
		}

		// compareTo orders the list newest first, so taking entries from its end yields the oldest
		// write first, with lower sequence numbers first within a millisecond.
		Collections.sort(data);
		return new ReadAndRemoveIterator<T>(data);
	}

	/**
	 * Works on a snapshot of file names taken when it was created, so files written later are not
	 * returned.
	 */
	private class ReadAndRemoveIterator<T> implements SerializationStore.ReadAndRemoveIterator<T> {

		private final List<DeserializedDataWrapper<T>> mData;

		private ReadAndRemoveIterator(List<DeserializedDataWrapper<T>> pData) {
			mData = pData;
		}

		@SuppressWarnings("unchecked")
		@Override
		public DeserializedData<T> readNextAndRemove() {
			DeserializedDataWrapper<T> dataWrapper = null;

			// Each pass consumes one entry, and the loop keeps going until an object has been read
			// and its file deleted, or the list runs out.
			while(mData.size() > 0 && (dataWrapper == null || dataWrapper.data.object == null)) {
				// A file that fails to open or deserialize stays on disk and the loop moves to the
				// next entry.
				dataWrapper = mData.remove(mData.size() - 1);

				FileInputStream fis = null;
				ObjectInputStream ois = null;

				try {
					try {
						fis = new FileInputStream(dataWrapper.file);
						ois = new ObjectInputStream(fis);

						dataWrapper.data.object = (T) ois.readObject();
					} finally {
						if (fis != null) {
							fis.close();
						}

						if (ois != null) {
							ois.close();
						}
					}

					// only successfully read files are removed
					if (!dataWrapper.file.delete()) {
						// If the file cannot be deleted, the object is dropped so the same record
						// is not handed out while it can still be read again later.
						dataWrapper = null;
					}
				} catch (FileNotFoundException e) {
					Log.e("garsavex", "Deserialization failed...", e);
				} catch (StreamCorruptedException e) {
					Log.e("garsavex", "Deserialization failed...", e);
				} catch (IOException e) {
					Log.e("garsavex", "Deserialization failed...", e);
				} catch (ClassNotFoundException e) {
					Log.e("garsavex", "Deserialization failed...", e);
				}
			}

			// Returns null once no entry could be read and deleted, and also when the only objects
			// read were null.
			return dataWrapper != null && dataWrapper.data.object != null ? dataWrapper.data : null;
		}
	}

	/**
	 * Keeps the parsed name fields together with their file so the iterator can delete the file
	 * after reading it.
	 */
	private class DeserializedDataWrapper<T> implements Comparable<DeserializedDataWrapper<T>> {
		private DeserializedData<T> data;
		private File file;

		@Override
		public int compareTo(DeserializedDataWrapper<T> another) {
			// The arguments are reversed compared with natural order, which sorts larger
			// timestamps first.
			int cmp = Long.valueOf(another.data.timestamp).compareTo(data.timestamp);

			if(cmp == 0) {
				cmp = Integer.valueOf(another.data.sequence).compareTo(data.sequence);
			}

			return cmp;
		}
	}
}
