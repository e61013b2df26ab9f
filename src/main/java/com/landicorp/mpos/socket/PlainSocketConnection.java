/*
 * Plain TCP variant of AbstractSocket. It stores host, port and timeout, and when the handler asks
 * it opens a socket whose connect and each read are bounded by the same milliseconds.
 */
package com.landicorp.mpos.socket;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class PlainSocketConnection extends AbstractSocket {
	private ConnectionListener listener2;
	private String host;
	private int port;
	private int timeout;
	
	private PlainSocketConnection(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public final Socket createSocket2() throws Exception {
		// The connection is opened here, on the AbstractSocket handler thread.
		Socket socket2 = new Socket();
		// Per the Socket API, a timeout of 0 means the connect waits indefinitely.
		socket2.connect(new InetSocketAddress(host, port), timeout);
		socket2.setSoTimeout(timeout);
		return socket2;
	}
	
}
