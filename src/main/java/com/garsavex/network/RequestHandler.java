package com.garsavex.network;

/**
 * Executes requests for the NetworkManager, over HTTP or offline. The flags are OR-ed into the
 * flags a request is stored with offline.
 */
public interface RequestHandler {
	public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int flags);

	public void clearSession();
}
