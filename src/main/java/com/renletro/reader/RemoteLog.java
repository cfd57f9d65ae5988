package com.renletro.reader;

import android.util.Log;

/** The reader layer's trace of a reading (server, packets, errors), written to the log as "RemoteLog". */
public class RemoteLog {

    private RemoteLog() {
    }

    public static void log(String msg) {
        Log.d("RemoteLog", String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e("RemoteLog", String.valueOf(msg));
    }
}
