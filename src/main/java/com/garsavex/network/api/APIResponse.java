package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

/**
 * Common base for API responses; it adds nothing to Response.
 */
public abstract class APIResponse extends Response {

	protected APIResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

}
