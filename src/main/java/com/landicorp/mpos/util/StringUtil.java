/*
 * Hex helpers that add null and length handling around ByteUtils.
 */
package com.landicorp.mpos.util;

/**
 * 十六进制字符串工具
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * 前 len 个字节转为大写十六进制串
	 */
	public static String bytesToHexString(byte[] src, int len) {
		if (src == null || len <= 0) {
			return "";
		}
		// A len larger than the array is clamped, so bytesToHexString({1,2}, 5) returns "0102".
		byte[] part = new byte[Math.min(len, src.length)];
		System.arraycopy(src, 0, part, 0, part.length);
		return ByteUtils.byte2hex(part);
	}

	public static byte[] hexStringToBytes(String hex) {
		// Null or empty input gives an empty array, where ByteUtils would return null for null.
		if (hex == null || hex.length() == 0) {
			return new byte[0];
		}
		return ByteUtils.hex2byte(hex);
	}
}
