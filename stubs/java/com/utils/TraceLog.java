package com.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the trace-log upload service: traces are kept in memory (and written to the Android log when
 * printing is on); an upload hands the kept traces off and clears them. Nothing goes over the network.
 */
public class TraceLog {

    private static final List<String> traces = new ArrayList<String>();
    private static boolean printLog;
    private static String serviceUrl;

    public static void init(Context context) {
        synchronized (traces) {
            traces.clear();
        }
    }

    public static void setPrintLog(boolean print) {
        printLog = print;
    }

    public static void setServiceUrl(String url) {
        serviceUrl = url;
    }

    public static void trace(int type, Map<String, String> data) {
        trace(type, String.valueOf(data));
    }

    public static void trace(int type, String data) {
        String line = type + " " + data;
        synchronized (traces) {
            traces.add(line);
        }
        if (printLog) {
            Log.d("TraceLog", line);
        }
    }

    /** Hands the kept traces off for upload to the service URL, and clears them. */
    public static void uploadHistory(Context context) {
        synchronized (traces) {
            Log.d("TraceLog", traces.size() + " traces for " + serviceUrl);
            traces.clear();
        }
    }
}
