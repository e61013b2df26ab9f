package com.cylalix.qd.encode;

/**
 * Stands in for the vendor's NewSign signer (not available): the native entry points that
 * EncodeUtils's NEW_TYPE path calls. No caller passes NEW_TYPE, and the acenc stand-in
 * (stubs/native/acenc.c) gives them no body.
 */
public class NewSign {

	static {
		System.loadLibrary("acenc");
	}

	public static native byte[] encodeData(int algorithmSel, long timeStamp, long random, byte[] message);

	public static native byte[] decodeData(int algorithmSel, long timeStamp, long random, byte[] message);
}
