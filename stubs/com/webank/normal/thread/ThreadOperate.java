package com.webank.normal.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the face-verification vendor's thread helper (its SDK can't be had): runs a task
 * on the main thread or on a new worker thread.
 */
public final class ThreadOperate {
    private ThreadOperate() {
    }

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static void runOnSubThread(Runnable task) {
        new Thread(task).start();
    }
}
