/*
 * Lets a request produce its own response without network access.
 */
package com.garsavex.network.offline;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

public interface OfflineFakeResponse<T extends Response, U extends Request<T>> {
	public T getFakeResponse(final U request);
}
