/*
 * Callbacks for connection, transfer and disconnect events, plus the failure kinds the socket
 * handler picks.
 */
package com.landicorp.mpos.socket;

public interface ConnectionListener {
	public void onConnected();
	public void onError();
	public void onDataSent();
	public void onDataReceived();

	public void onDisconnected();

	static enum ErrorType {CONNECTED_FIAILED, SEND_FAILED, RECEIIVE_FAILED};
}
