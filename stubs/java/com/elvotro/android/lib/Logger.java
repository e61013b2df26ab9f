package com.elvotro.android.lib;

/** Stand-in for the Elvotro SDK's logger; the app only obtains one. */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    @Override
    public String toString() {
        return tag;
    }
}
