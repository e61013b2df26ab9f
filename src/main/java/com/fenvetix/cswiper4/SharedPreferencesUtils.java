/*
 * Reads and writes boolean and string values in named private SharedPreferences files. Missing
 * keys read as false or "", and writes use commit().
 */
package com.fenvetix.cswiper4;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	/**
	 * This context is static, so every instance shares the latest one passed in. The static
	 * setConfigString works only after some instance has been constructed.
	 */
	private static Context context;
	public static final String SERVERIP = "server_id";

	public SharedPreferencesUtils(Context ctx) {
		context = ctx;
	}

	public boolean getConfigBoolean(String contype, String key) {
		SharedPreferences sharedPreferences;
		sharedPreferences = context.getSharedPreferences(contype,
				Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, false);
	}

	public void setConfigBoolean(String contype, String key, boolean val) {

		SharedPreferences sharedPreferences;
		sharedPreferences = context.getSharedPreferences(contype,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, val);
		editor.commit();

	}

	public String getConfigString(String contype, String key) {

		// Mode 0 is the same value as Context.MODE_PRIVATE used by the other methods.
		SharedPreferences sp = context.getSharedPreferences(contype, 0);
		return sp.getString(key, "");

	}

	public static void setConfigString(String contype, String key, String val) {

		SharedPreferences sharedPreferences;
		sharedPreferences = context.getSharedPreferences(contype,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, val);
		editor.commit();

	}
}
