package com.garsavex.network;

/**
 * Hands out increasing connection ids, starting at 1, from any thread. After Integer.MAX_VALUE
 * it starts again at 1, so it never gives 0 or a negative id such as -1.
 */
public class IdSequencer {

	private int mLastId = 0;

	public synchronized int next() {
		if (mLastId == Integer.MAX_VALUE) {
			mLastId = 0;
		}
		return ++mLastId;
	}
}
