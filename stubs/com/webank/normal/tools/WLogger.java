package com.webank.normal.tools;

import android.util.Log;

/**
 * Stand-in for the face-verification vendor's logger (its SDK can't be had): writes to
 * android.util.Log at the same level.
 */
public final class WLogger {
    private WLogger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
