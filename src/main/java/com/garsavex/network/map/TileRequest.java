/*
 * Fetches a map tile over plain HTTP from a server URL plus a fixed path-and-query string,
 * producing a TileResponse.
 */
package com.garsavex.network.map;

import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

/**
 * Maps request
 */
public class TileRequest extends Request<TileResponse> {
	private static final long serialVersionUID = 1084858891988072533L;

	private String mPathAndQuery = null;

	public TileRequest(String serverUrl, String pathAndQuery) {
		super(serverUrl);
		this.mPathAndQuery = pathAndQuery;
	}

	@Override
	public String build(NetworkManagerInterface networkManager) throws MalformedURLException {
		// The network manager is not consulted; the URL comes only from the server URL and the
		// stored path.
		return super.build(mPathAndQuery);
	}

	@Override
	public TileResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new TileResponse(this, httpResponse, exception);
	}

	@Override
	protected boolean useHttps() {
		return false;
	}
}
