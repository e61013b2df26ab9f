/*
 * Converts between byte values and two-digit uppercase hex.
 */
package cn.com.privador.android.payment.common;

/**
 * 十六进制转换工具
 */
public class Tool {

	/**
	 * 一个字节的值转为两位十六进制，如10 -> "0A"
	 */
	public static String intToHex(int value) {
		// Only the low byte counts: 266 and 10 both give "0A", and -1 gives "FF".
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * 十六进制串转为字节数组，如"0A1B" -> {0x0A, 0x1B}
	 */
	public static byte[] hexToBytes(String hex) {
		// An odd length drops the last character, so "0A1" gives {0x0A}. Non-hex pairs throw
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
