package com.a3650.fsk.lib;

import android.util.Log;

/** Stand-in for the FSK modem SDK's logger: writes to the Android log under the class's simple name. */
public class Logger {

    private final String tag;

    public Logger(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls);
    }

    public void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
