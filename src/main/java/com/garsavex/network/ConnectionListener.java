package com.garsavex.network;

/**
 * Callbacks of one request, run on the thread that executes it. onStart comes first, then either
 * onCancel, or onError (when an exception is set) followed by onFinish.
 */
public interface ConnectionListener<T extends Response> {
	public void onStart(Request<T> request);

	public void onCancel(Request<T> request);

	public void onError(Request<T> request, Exception exception);

	public void onFinish(Request<T> request, T response);
}
