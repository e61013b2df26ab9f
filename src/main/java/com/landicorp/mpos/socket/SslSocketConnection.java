/*
 * TLS variant of AbstractSocket. When the handler asks for a socket, it builds an SSLContext from
 * a BKS key store given as a hex string plus its password, using that one store for both client
 * keys and trusted certificates. It then opens a plain TCP connection, wraps it in an SSLSocket
 * and completes the handshake before returning, so TLS failures surface in the handler's connect
 * branch. connect() repeats the context setup and returns the context without opening any socket.
 */
package com.landicorp.mpos.socket;

import com.landicorp.mpos.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SslSocketConnection extends AbstractSocket {
	
	private String keyStoreHex;
	private String password;
	private String host;
	private int port;
	private int timeout;

	private SslSocketConnection(String host, int port, String keyStoreHex,
			String password, int timeout) {
		this.host = host;
		this.port = port;
		this.keyStoreHex = keyStoreHex;
		this.password = password;
		this.timeout = timeout;
	}
	
	@Override
	public final Socket createSocket2() throws Exception {
		Socket socket = null;
		
		String debugConfig = "javax.net.debug";
		String debugConfigVaule = "ssl,handshake";
		// This is a JVM-wide system property, so it affects every TLS connection in the process,
		// not just this one.
		System.setProperty(debugConfig, debugConfigVaule);
		
		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// The hex string is decoded to bytes. The same password both loads the store and unlocks
		// its keys on the next line.
		keyStore.load(new ByteArrayInputStream(ByteUtils.hexString2ByteArray(keyStoreHex)), password.toCharArray());
		keyManagerFactory.init(keyStore, password.toCharArray());
		// Trust comes only from this store, so the server's chain must validate against
		// certificates held in it.
		trustManagerFactory.init(keyStore);
		// A null SecureRandom selects the provider default.
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		SSLSocketFactory factory = context.getSocketFactory();
		Socket plainSocket = new Socket();
		plainSocket.connect(new InetSocketAddress(host, port), timeout);
		// autoClose true makes closing the SSL socket also close plainSocket. Host and port are
		// passed for the TLS session.
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(plainSocket, host, port, true);
        // This applies only to server-mode sockets. As a client, the key managers supply a
        // certificate if the server asks for one.
        sslSocket.setNeedClientAuth(false);
        
        // The same milliseconds bound the connect above and each read.
        sslSocket.setSoTimeout(timeout);
        
        // Forces the handshake now rather than on the first read or write.
        sslSocket.startHandshake();
        
        socket = sslSocket;
		return socket;
	}

	private SSLContext connect() throws Exception {
		SSLContext sslContext = null;
		
		String debugConfig = "javax.net.debug";
		String debugConfigVaule = "ssl,handshake";
		System.setProperty(debugConfig, debugConfigVaule);
		
		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		KeyStore keyStore = KeyStore.getInstance("BKS");
		keyStore.load(new ByteArrayInputStream(ByteUtils.hexString2ByteArray(keyStoreHex)), password.toCharArray());
		keyManagerFactory.init(keyStore, password.toCharArray());
		trustManagerFactory.init(keyStore);
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		sslContext = context;
		return sslContext;
	}
}
