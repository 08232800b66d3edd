/*
 * Holds the outcome of one Request: the raw Apache reply, any exception, and the request itself,
 * from which the cancel state and connection id are read. Subclasses implement parse to read the
 * body.
 */
package com.garsavex.network;

import org.apache.http.HttpResponse;

public abstract class Response {

	private Exception mException = null;
	private HttpResponse mHttpResponse = null;
	private Request<Response> mRequest;

	/**
	 * The request is cast unchecked, so one field can hold requests of any response type.
	 */
	protected <T extends Response> Response(Request<T> request, HttpResponse httpResponse, Exception exception) {
		mHttpResponse = httpResponse;
		mException = exception;
		mRequest = (Request<Response>) request;
	}

	public abstract void parse();

	public long getContentLength() {
		// 0 when there is no response or no entity (e.g. a 304 reply); otherwise the entity's own
		// length, which is negative when unknown.
		return (mHttpResponse == null || mHttpResponse.getEntity() == null) ? 0 : mHttpResponse.getEntity().getContentLength();
	}

	/**
	 * A reply counts as failed when an exception was recorded or no HTTP reply exists, so a
	 * response built with both null also reports failure.
	 */
	public boolean requestFailed() {
		return mException != null || mHttpResponse == null;
	}

	public boolean wasCancelled() {
		return mRequest.isCancelled();
	}

	public Exception getException() {
		return mException;
	}

	public void setException(Exception exception) {
		mException = exception;
	}

	public HttpResponse getHttpResponse() {
		return mHttpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		mHttpResponse = httpResponse;
	}

	protected int getConnectionId() {
		return mRequest.getConnectionId();
	}

	protected Request getRequest() {
		return mRequest;
	}

	protected void setRequest(Request<Response> request) {
		this.mRequest = request;
	}
}
