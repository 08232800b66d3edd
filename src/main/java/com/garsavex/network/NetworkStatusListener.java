package com.garsavex.network;

/**
 * Told of every status change of the NetworkManager.
 */
public interface NetworkStatusListener {
	public void onStatusChanged(NetworkManagerInterface.Status status);
}
