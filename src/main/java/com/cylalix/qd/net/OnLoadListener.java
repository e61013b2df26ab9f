package com.cylalix.qd.net;

/** The outcome of one ResourceLoader request; key is the caller's own tag of the request. */
public interface OnLoadListener {

	void data(byte[] data, int length, String url, int responseCode, int key);

	void error(int errorCode, String url, String error, int responseCode, int key);
}
