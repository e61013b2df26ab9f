/*
 * Sends messages to android.util.Log only while one static switch is on; when it is off each call
 * skips Log entirely.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

public final class BluetoothLog {
	private static final String TAG = "BluetoothLog";

	/**
	 * Shared by every caller in the process and starts true, so logging is on until
	 * setEnabled(false) is called.
	 */
	private static boolean enabled = true;

	private static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		// This line is written through Log directly, so the change is recorded even when logging
		// is being switched off.
		Log.d(TAG, "log enable=" + enabled);
		BluetoothLog.enabled = enabled;
	}

	private static int verbose(String tag, String msg) {
		if (enabled) {
			return Log.v(tag, msg);
		} else {
			// Returns the fixed value 1 in place of Log's byte count when disabled, here and in
			// each other level method.
			return 1;
		}
	}

	public static int debug(String tag, String msg) {
		if (enabled) {
			return Log.d(tag, msg);
		} else {
			return 1;
		}
	}

	private static int info(String tag, String msg) {
		if (enabled) {
			return Log.i(tag, msg);
		} else {
			return 1;
		}
	}

	public static int warn(String tag, String msg) {
		if (enabled) {
			return Log.w(tag, msg);
		} else {
			return 1;
		}
	}

	public static int error(String tag, String msg) {
		if (enabled) {
			return Log.e(tag, msg);
		} else {
			return 1;
		}
	}

	public static int error(String tag, String msg, Throwable e) {
		if (enabled) {
			return Log.e(tag, msg, e);
		} else {
			return 1;
		}
	}
}
