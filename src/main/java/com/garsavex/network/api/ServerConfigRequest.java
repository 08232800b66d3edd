/*
 * Requests the server configuration, adding no parameters beyond what the base request sends.
 * Offline, getFakeResponse returns a ServerConfigResponse with no HTTP response, status "no coupon
 * found", error code 1 and a null message.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineFakeResponse;

import org.apache.http.HttpResponse;

public class ServerConfigRequest extends APIRequest<ServerConfigResponse> implements
		OfflineFakeResponse<ServerConfigResponse, ServerConfigRequest> {

	private static final long serialVersionUID = 525227861383522901L;

	public ServerConfigRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	public ServerConfigResponse buildResponse(HttpResponse httpResponse,
			Exception exception) {
		return new ServerConfigResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_server_config;
    }

	@Override
	public ServerConfigResponse getFakeResponse(ServerConfigRequest request) {
		ServerConfigResponse response = new ServerConfigResponse(request, null, null);
		response.setStatus("no coupon found");
		// Replaces the response's default of -1, so callers see error code 1 in the offline case.
		response.setErrorCode(1);
		response.setMessage(null);
		return response;
	}
}
