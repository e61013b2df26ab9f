/*
 * Left-pads numbers with zeros for fixed-width fields and parses JSON objects leniently.
 */
package cn.com.privador.android.payment.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 数字按十进制左补0到len位，如(4, 2) -> "04"
	 */
	public static String getFormatedNumBcdString(int num, int len) {
		return getLeftZeroNumString(String.valueOf(num), len);
	}

	/**
	 * 数字串左补0到len位
	 */
	public static String getFormatedNumBcdString(String num, int len) {
		return getLeftZeroNumString(num, len);
	}

	/**
	 * 左补0到len位，超长时不截断
	 */
	public static String getLeftZeroNumString(String str, int len) {
		if (str == null) {
			str = "";
		}
		StringBuilder sb = new StringBuilder();
		// Adds len minus length zeros, and none when the text is already long enough: ("12345", 3)
		// stays "12345", and null with len 3 gives "000".
		for (int i = str.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * 字符串转JSONObject，不是JSON时返回null
	 */
	public static JSONObject stringToJSONObject(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		try {
			// Non-object JSON such as "[1]" also throws here and gives null, so callers must check
			// for null.
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}
}
