/*
 * Wraps four private SharedPreferences files (device, config, json and launch) behind static
 * getters and setters. A synchronized getter looks up each file once and caches it in a static
 * field, and each setter writes one key and saves it with commit().
 */
package com.cylalix.qd.upay.business;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPManager {
	private static final String DEVICESHP = "deviceShp";
	private static final String CONFIGSHP = "configShp";
	private static final String JSONSHP = "jsonShp";
	private static final String LAUNCHSHP = "launchShp";

	private static final String LASTDEVICE = "lastDevice";
	private static final String IS_SUCCESS = "is_success";
	private static final String SD_PATH = "sd_path";
	private static final String JSON_VERSION = "json_version";
	private static final String IS_FIRST_LAUNCH = "is_first_launch";

	/**
	 * Set from whichever Context first calls the matching getter; later Contexts are not used to
	 * look the file up again.
	 */
	private static SharedPreferences deviceSharedPreferences = null;
	private static SharedPreferences configSharedPreferences = null;
	private static SharedPreferences jsonSharedPreferences = null;
	private static SharedPreferences launchSharedPreferences = null;

	public static synchronized SharedPreferences getDevicePreferences(
			Context context) {
		if (deviceSharedPreferences == null) {
			deviceSharedPreferences = context.getSharedPreferences(DEVICESHP,
					Context.MODE_PRIVATE);
		}
		return deviceSharedPreferences;
	}

	public static void setLastDevice(Context context, int value) {
		SharedPreferences.Editor es = getDevicePreferences(context).edit();
		es.putInt(LASTDEVICE, value);
		// commit() writes synchronously and returns a success flag, which is not checked here.
		es.commit();
	}

	public static int getLastDevice(Context context) {
		// Returns 0 when no device has been stored.
		return getDevicePreferences(context).getInt(LASTDEVICE, 0);
	}

	public static synchronized SharedPreferences getConfigPreferences(
			Context context) {
		if (configSharedPreferences == null) {
			configSharedPreferences = context.getSharedPreferences(CONFIGSHP,
					Context.MODE_PRIVATE);
		}
		return configSharedPreferences;
	}

	public static boolean getConfigState(Context context) {
		// Defaults to false until setConfigState stores a value.
		return getConfigPreferences(context).getBoolean(IS_SUCCESS, false);
	}

	public static void setConfigState(Context context, boolean value) {
		SharedPreferences.Editor es = getConfigPreferences(context).edit();
		es.putBoolean(IS_SUCCESS, value);
		es.commit();
	}

	public static String getConfigSDPath(Context context) {
		// Returns null when no path has been saved.
		return getConfigPreferences(context).getString(SD_PATH, null);
	}

	public static void setConfigSDPath(Context context, String value) {
		SharedPreferences.Editor es = getConfigPreferences(context).edit();
		es.putString(SD_PATH, value);
		es.commit();
	}
	
	
	public static synchronized SharedPreferences getJsonPreferences(
			Context context) {
		if (jsonSharedPreferences == null) {
			jsonSharedPreferences = context.getSharedPreferences(JSONSHP,
					Context.MODE_PRIVATE);
		}
		return jsonSharedPreferences;
	}

	public static String getJsonVersion(Context context, String key) {
		// The key is appended to a common prefix, so key "city1" is stored as "json_versioncity1".
		// An unknown key yields an empty string.
		return getJsonPreferences(context).getString(JSON_VERSION+key, "");
	}

	public static void setJsonVersion(Context context, String key, String value) {
		SharedPreferences.Editor es = getJsonPreferences(context).edit();
		es.putString(JSON_VERSION+key, value);
		es.commit();
	}
	
	public static synchronized SharedPreferences getLaunchPreferences(
			Context context) {
		if (launchSharedPreferences == null) {
			launchSharedPreferences = context.getSharedPreferences(LAUNCHSHP,
					Context.MODE_PRIVATE);
		}
		return launchSharedPreferences;
	}

	public static boolean getLaunchState(Context context, String city_code) {
		// Defaults to true, so a city code that was never stored reads as a first launch. The
		// entry key is "is_first_launch" followed by the code.
		return getLaunchPreferences(context).getBoolean(IS_FIRST_LAUNCH+city_code, true);
	}

	public static void setLaunchState(Context context,String city_code, boolean is_first) {
		SharedPreferences.Editor es = getLaunchPreferences(context).edit();
		es.putBoolean(IS_FIRST_LAUNCH+city_code, is_first);
		es.commit();
	}
}
