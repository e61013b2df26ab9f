/*
 * Converts strings to JSON and fen amounts to yuan text; every method falls back to a default
 * instead of throwing.
 */
package cn.com.privador.android.payment.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * 数据转换工具
 */
public class DataToUtils {

	public static JSONObject stringToJson(String str) {
		return StringUtils.stringToJSONObject(str);
	}

	/**
	 * 字符串转JSONArray，不是JSON数组时返回空数组
	 */
	public static JSONArray stringToJSONArray(String str) {
		if (str == null || str.length() == 0) {
			return new JSONArray();
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * 金额(分)转为显示的金额(元)，如"1234" -> "12.34"
	 */
	public static String convertMoneyForDisplay(String fen) {
		try {
			// "5" gives "0.05". "12.5" would need rounding, so setScale throws and the input comes
			// back unchanged, as it does for null or non-numeric text.
			return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2).toPlainString();
		} catch (Exception e) {
			return fen;
		}
	}
}
