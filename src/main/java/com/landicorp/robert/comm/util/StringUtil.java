/*
 * Converts byte lists to arrays, bytes to two-digit upper-case hex with optional spaces, and
 * 16-bit samples to little-endian bytes; null input gives an empty result.
 */
package com.landicorp.robert.comm.util;

import java.util.List;

/**
 * 字节、采样与字符串的转换
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static byte[] ByteList2byteArray(List<Byte> list) {
		if (list == null) {
			return new byte[0];
		}
		byte[] out = new byte[list.size()];
		for (int i = 0; i < out.length; i++) {
			// Unboxing throws NullPointerException if the list holds a null element.
			out[i] = list.get(i);
		}
		return out;
	}

	/**
	 * @param withSpaces 字节之间是否加空格
	 */
	public static String byte2HexStr(byte[] data, boolean withSpaces) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (withSpaces && i > 0) {
				sb.append(' ');
			}
			// & 0xFF makes the byte unsigned, so -1 prints as FF rather than FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 采样按小端 16 位写成字节
	 */
	public static byte[] shortArrayToByteArray(short[] samples) {
		if (samples == null) {
			return new byte[0];
		}
		byte[] out = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Low byte first: sample 0x1234 gives 34 and then 12; the cast keeps the low 8 bits,
			// and >> 8 supplies the high 8.
			out[i * 2] = (byte) samples[i];
			out[i * 2 + 1] = (byte) (samples[i] >> 8);
		}
		return out;
	}
}
