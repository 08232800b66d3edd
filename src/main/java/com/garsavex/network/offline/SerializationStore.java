package com.garsavex.network.offline;

import java.io.IOException;
import java.io.Serializable;

/**
 * Used by {@link OfflineRequestHandler}.
 *
 */
public interface SerializationStore {
	/**
	 * 15 covers the four low bits, below 16 and 32, so values 0 to 15 kept there do not clash with
	 * those flags.
	 */
	public static int FLAG_RETRY_COUNT_BITS = 15;
	/**
	 * Treated as "select everything" instead of as a bit mask.
	 */
	public static int FLAG_RETRIEVE_ALL = Integer.MAX_VALUE;
	public static int FLAG_REQUIRES_SESSION = 16;
	public static int FLAG_AUTO_SYNCHRONIZE = 32;

	public void serialize(Serializable object, int flags) throws IOException;

	/**
	 * Returns <code>true</code> if there is serialized data whose flags contain
	 * all of the given selection flags, or any serialized data at all for
	 * {@link #FLAG_RETRIEVE_ALL}.
	 *
	 * @return <code>true</code> if there is matching serialized data
	 */
	public boolean hasSerializedData(int selectionFlags);

	/**
	 * In FileSystemStore the numbers come from the file name, and object stays null until the file
	 * is read.
	 */
	public static class DeserializedData<T> {
		public T object = null;
		public int flags = 0;
		public int sequence = 0;
		public long timestamp = 0;
	}

	public static interface ReadAndRemoveIterator<T> {
		public DeserializedData<T> readNextAndRemove();
	}

	public <T> ReadAndRemoveIterator<T> readAndRemoveIterator(Class<T> type, int selectionFlags);
}
