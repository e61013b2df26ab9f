/*
 * Thin wrappers over android.util.Log that drop every call while Configs.loggable is false; the
 * forms without a tag use TAG.
 */
package cn.com.privador.android.payment.common.util;

import android.util.Log;

import cn.com.privador.android.payment.Configs;

/**
 * 日志工具，由Configs.loggable控制是否输出
 */
public class LogUtil {
	private static final String TAG = "Payment";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (Configs.loggable) {
			// String.valueOf turns a null message into the text "null" before it reaches Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (Configs.loggable) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (Configs.loggable) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (Configs.loggable) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	}
}
