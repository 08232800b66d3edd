/*
 * Adds four query parameters after those the APIRequest constructor added: a millisecond timestamp
 * taken at construction, and the device's carrier name, carrier id and device id hash from the
 * DataController singleton.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

public abstract class AbstractDeviceInfoRequest<T extends APIResponse> extends APIRequest<T> {
	private static final long serialVersionUID = 9131808797655168539L;

	public AbstractDeviceInfoRequest(Context context, Language language, String objectId) {
		super(context, language, objectId);
		addQueryParams("timestamp", Long.toString(System.currentTimeMillis()));

		DataController dataControler = DataController.getInstance();
		DeviceInfo deviceInfo = dataControler.getDeviceInfo(context);
		addQueryParams("carrier_name", deviceInfo.getOperatorName());
		addQueryParams("carrier_id", deviceInfo.getOperatorId());
		addQueryParams("ua_hash", deviceInfo.getDeviceIdHash());
	}

}
