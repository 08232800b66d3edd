package com.garsavex.models;

import com.garsavex.helpers.StringUtils;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

/**
 * The device and network operator ids that DataController reads once from the telephony service.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = -2304978710934567812L;

	private String deviceId;
	private String isoCountry;
	private String operatorName;
	private String operatorId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	// The MD5 hex digest of the device id, so the id itself never leaves the device. A missing id
	// hashes as the empty text.
	public String getDeviceIdHash() {
		try {
			return StringUtils.digest(deviceId == null ? "" : deviceId, "MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public String getIsoCountry() {
		return isoCountry;
	}

	public void setIsoCountry(String isoCountry) {
		this.isoCountry = isoCountry;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
}
