/*
 * Marks a request for offline storage and supplies flags saved with each stored copy.
 */
package com.garsavex.network.offline;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

public interface OfflineSerializable<T extends Response, U extends Request<T>> extends OfflineFakeResponse<T, U> {
	public int getSerializationFlags();
}
