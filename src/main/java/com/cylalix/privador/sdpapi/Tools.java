package com.cylalix.privador.sdpapi;

import java.nio.charset.Charset;

public class Tools {

	/** The server's answers are UTF-8 text; null stays null. */
	public static String byteToString(byte[] data) {
		return data == null ? null : new String(data, Charset.forName("UTF-8"));
	}
}
