/*
 * Converts between byte arrays and upper-case hex text and tests single bits; byte2hex and
 * hex2byte do the work, and the longer-named methods delegate to them.
 */
package com.landicorp.mpos.util;

/**
 * 字节与十六进制字符串的转换
 */
public final class ByteUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtils() {
	}

	/**
	 * 字节数组转大写十六进制串，null 转为空串
	 */
	public static String byte2hex(byte[] b) {
		if (b == null) {
			return "";
		}
		char[] out = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Shifting and then masking with 0x0F gives the high nibble even for negative bytes:
			// 0xA5 is -91, >> 4 gives -6, & 0x0F gives 10, so 'A' and then '5'.
			out[i * 2] = HEX[(b[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[b[i] & 0x0F];
		}
		return new String(out);
	}

	public static String byteArray2HexString(byte[] b) {
		return byte2hex(b);
	}

	/**
	 * 十六进制串转字节数组，奇数长度时末尾补 0
	 */
	public static byte[] hex2byte(String hex) {
		if (hex == null) {
			return null;
		}
		// Odd-length input is padded, so "ABC" becomes "ABC0" and yields bytes AB C0.
		if (hex.length() % 2 != 0) {
			hex = hex + "0";
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts lower-case letters and returns -1 for a non-hex character,
			// which triggers the exception below.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] hexString2ByteArray(String hex) {
		return hex2byte(hex);
	}

	/**
	 * @param bit 1..8，8 为最高位 0x80
	 */
	public static boolean isBitSet(byte b, int bit) {
		// Bit 1 tests 0x01 and bit 8 tests 0x80.
		return (b & (1 << (bit - 1))) != 0;
	}
}
