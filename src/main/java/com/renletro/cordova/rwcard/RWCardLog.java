/*
 * Appends text messages to a per-day log file on a background thread, using a single shared
 * instance. initCmdLog builds the instance: it names the file yyyy-MM-dd.log under the given path,
 * deletes other .log files there unless multiple files are allowed, and starts a LogThread. Both
 * log methods queue strings in mList under mLock and notify. The writer thread writes the device
 * header first, then drains the queue in FIFO order and waits. getCmdLog returns null until
 * initCmdLog has run.
 */
package com.renletro.cordova.rwcard;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RWCardLog {

    private static RWCardLog mCmdLog;
    private Object mLock = new Object();
    private String mFileName;
    /**
     * Written once by the writer thread as the file's first entry, before any queued message.
     */
    private String build = "设备信息：" + Build.BRAND + "\t" + Build.MODEL + "\t" + Build.VERSION.RELEASE + "\n";
    private List<String> mList = new ArrayList<String>();
    private SimpleDateFormat mFormatter;

    private RWCardLog(String path, final boolean allowMultiFile) {
        mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final String name = format.format(new Date()) + ".log";
        // mFileName joins path and name with no separator while new File(path, name) inserts one,
        // so the writer and the directory setup point at the same file only when path ends with a
        // separator.
        mFileName = path + name;
        File file = new File(path, name);
        if (!file.exists()) {
            // Creates the directory so the writer's FileWriter can create the file on its first
            // write.
            file.getParentFile().mkdirs();
        }
        if (!allowMultiFile) {
            // Delete every other day's log file; the filter itself accepts nothing
            file.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".log")) {
                        if (!filename.equals(name)) {
                            File oldLog = new File(dir.getAbsolutePath(), filename);
                            oldLog.delete();
                        }
                    }
                    return false;
                }
            });
        }
        new LogThread().start();
    }

    /**
     * Only the first call's path and allowMultiFile take effect; later calls return the existing
     * instance unchanged.
     */
    public static RWCardLog initCmdLog(String path, boolean allowMultiFile) {
        if (mCmdLog == null) {
            mCmdLog = new RWCardLog(path, allowMultiFile);
        }
        return mCmdLog;
    }

    /**
     * Returns null until initCmdLog has been called.
     */
    public static RWCardLog getCmdLog() {
        return mCmdLog;
    }

    /**
     * The add runs under mLock, as the writer thread removes entries inside it. notify only
     * wakes a thread already waiting; a message added while the writer is draining is still picked
     * up by its size check.
     */
    public void log(String msg) {
        synchronized (mLock) {
            mList.add(msg);
            try {
                mLock.notify();
            } catch (Exception e) {
                // nothing
            }
        }
    }

    /**
     * Records only the stack frames, each frame's toString joined with no separator; the
     * throwable's type and message are not written.
     */
    public void log(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement item : throwable.getStackTrace()) {
            builder.append(item.toString());
        }
        synchronized (mLock) {
            mList.add(builder.toString());
            try {
                mLock.notify();
            } catch (Exception e) {
                // nothing
            }
        }
    }

    /**
     * Files are written while mLock is held, so a log call made during a write blocks until the
     * drain finishes. An interrupt is printed and the loop goes on draining and waiting.
     */
    class LogThread extends Thread {
        @Override
        public void run() {
            writeLog(build);
            while (true) {
                synchronized (mLock) {
                    while (mList.size() > 0) {
                        writeLog(mList.remove(0));
                    }
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Reopens the file in append mode for each entry and closes it, so every line is on disk
         * once written. Each line has the form "<formatted time>:<msg>".
         */
        private void writeLog(String msg) {
            try {
                FileWriter fileWriter = new FileWriter(new File(mFileName), true);
                fileWriter.write(mFormatter.format(new Date()) + ":" + msg + "\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
