package com.a3650.fsk.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the FSK modem SDK's settings helper: string settings in the app's shared preferences. A missing
 * number setting reads as "0".
 */
public class SharedPreferencesUtils {

    private final Context context;

    public SharedPreferencesUtils(Context context) {
        this.context = context;
    }

    public String getConfigString(String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "0");
    }

    public void setConfigString(String file, String key, String val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.commit();
    }
}
