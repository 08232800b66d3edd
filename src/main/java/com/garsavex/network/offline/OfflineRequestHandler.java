package com.garsavex.network.offline;

import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.RequestHandler;
import com.garsavex.network.Response;

/**
 * This request handler fakes network responses. It is useful when working
 * completely offline.<br>
 * This handler serializes any {@link Request} that implements {@link OfflineSerializable}
 * and, for any request implementing {@link OfflineFakeResponse}, calls its
 * {@link OfflineFakeResponse#getFakeResponse(Request)} method to retrieve the
 * faked response.<br>
 * If there is no faked response, {@link ConnectionListener#onError(Request, Exception)} is called with a
 * {@link NoOfflineSupportModeException} as parameter.
 *
 */
public class OfflineRequestHandler implements RequestHandler {

	/**
	 * Passed to onError when a request yields no fake response. The constructors are private, so
	 * only this handler creates it.
	 */
	public static final class NoOfflineSupportModeException extends Exception {

		private static final long serialVersionUID = 2408560781240265633L;

		private static final String DEFAULT_MESSAGE = "this request has no offline mode support";

		private NoOfflineSupportModeException() {
			this(DEFAULT_MESSAGE);
		}

		private NoOfflineSupportModeException(String detailMessage) {
			this(detailMessage, null);
		}

		private NoOfflineSupportModeException(String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
		}

		private NoOfflineSupportModeException(Throwable throwable) {
			this(DEFAULT_MESSAGE, throwable);
		}

	}

	private final SerializationStore mSerializationStore;

	public OfflineRequestHandler(SerializationStore pSerializationStore) {
		this.mSerializationStore = pSerializationStore;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> connectionListener, int flags) {
		T response = null;
		if (connectionListener != null) {
			connectionListener.onStart(request);
		}

		Exception exception = null;
		try {
			// Storing comes first, so a failing serialize skips the fake response and reports that
			// exception.
			if (request instanceof OfflineSerializable) {
				// Caller flags are OR-ed with the request's own, e.g. 16 | 32 gives 48.
				mSerializationStore.serialize(request, flags | ((OfflineSerializable<?, ?>) request).getSerializationFlags());
			}

			// OfflineSerializable extends this interface, so every stored request also reaches
			// this branch.
			if (request instanceof OfflineFakeResponse<?, ?>) {
				response = ((OfflineFakeResponse<T, U>) request).getFakeResponse(request);
			}
		} catch (Exception e) {
			exception = e;
		}

		if (connectionListener != null) {
			if (exception != null) {
				connectionListener.onError(request, exception);
			} else if (response != null) {
				connectionListener.onFinish(request, response);
			} else {
				// A null fake response counts as missing offline support, even when the request
				// was stored.
				connectionListener.onError(request, new NoOfflineSupportModeException());
			}
		}

		return response;
	}

	@Override
	public void clearSession() {
		// nop
	}
}
