/*
 * Thin wrappers over android.util.Log at info, warn, error and debug levels. Every method passes
 * the caller's tag through, except the one-argument log, which uses the fixed SytaLia tag.
 */
package com.sytalia.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SytaLia";

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
