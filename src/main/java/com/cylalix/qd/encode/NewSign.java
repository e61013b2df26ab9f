package com.cylalix.qd.encode;

/**
 * Stands in for the vendor's NewSign signer (not available): the protocol cipher with the NewSign
 * key, done by the native acenc replacement (stubs/native/acenc.c). The time and random factor do not
 * enter the cipher.
 */
public class NewSign {

	static {
		System.loadLibrary("acenc");
	}

	public static native byte[] encodeData(int algorithmSel, long timeStamp, long random, byte[] message);

	public static native byte[] decodeData(int algorithmSel, long timeStamp, long random, byte[] message);
}
