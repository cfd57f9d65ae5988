/*
 * Appends log lines to a per-day file through one background writer thread. initCmdLog creates the
 * single instance once; construction builds the file name from the directory and today's date,
 * prunes the folder and starts the writer. log calls then queue messages in mList under mLock and
 * wake the writer, which drains the queue in order, prefixing each line with the device brand,
 * model, OS release and a millisecond timestamp. The file name is fixed at construction, so a
 * long-running process keeps writing to the file of the day it started.
 */
package com.renletro.rwcard;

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
    private static RWCardLog rwCardLog;
    private Object mLock = new Object();
    /**
     * Computed once per instance and put before every line, giving "brand,model,release," followed
     * by the timestamp and message.
     */
    private String build = Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE + ",";
    private List<String> mList = new ArrayList<String>();
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

    private String mFileName;

    private RWCardLog(String directory) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String name = sdf.format(new Date()) + ".log";
        // directory is joined to name by plain concatenation, so it needs a trailing separator to
        // match the directory used for file below.
        mFileName = directory + name;
        final int count = 7;
        File file = new File(directory, name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        // Counts the folder's entries, including today's file if it already exists; the file
        // itself is created only by the writer's first append.
        final int fileCount = file.getParentFile().list().length;

        // once the folder holds this many files, every file in it is deleted
        file.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (fileCount == count) {
                    File f = new File(dir.getAbsolutePath(), filename);
                    f.delete();
                }
                // Returning false keeps every file out of the result, so the filter is used only
                // for its deletion side effect: with the count fixed at 7, a folder of 7 entries
                // is emptied, while 6 or 8 leave everything in place.
                return false;
            }
        });

        LogThread logThread = new LogThread();
        logThread.start();
    }

    /**
     * Only the first call's directory is used; later calls return the existing instance and ignore
     * filePath, and getCmdLog returns null until this has run.
     */
    public static RWCardLog initCmdLog(String filePath) {
        if (rwCardLog == null) {
            rwCardLog = new RWCardLog(filePath);
        }
        return rwCardLog;
    }

    public static RWCardLog getCmdLog() {
        return rwCardLog;
    }

    public void log(String message) {
        // mList is an unsynchronized ArrayList, filled here under mLock as the writer thread
        // removes from it under mLock.
        synchronized (mLock) {
            mList.add(message);
        }
        notify(mLock);
    }

    /**
     * Joins the stack frames with no separator and without the exception message, then queues the
     * text like a plain message.
     */
    public void log(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            builder.append(stackTraceElement.toString());
        }

        synchronized (mLock) {
            mList.add(builder.toString());
        }
        notify(mLock);
    }

    /**
     * notify requires holding the monitor, hence the synchronized block; it wakes the writer if it
     * is waiting.
     */
    private void notify(Object lock) {
        synchronized (lock) {
            try {
                lock.notify();
            } catch (Exception ignored) {
            }
        }

    }

    class LogThread extends Thread {

        @Override
        public void run() {
            while (true) {
                synchronized (mLock) {
                    // Drains the whole queue while holding mLock, so log callers block until these
                    // writes finish; the thread then waits for the next notify.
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

        private void writeLog(String cmdResult) {
            try {
                // Opens in append mode and closes after each line, so each message reaches the
                // file as soon as it is written, and the first write creates the file.
                FileWriter fw = new FileWriter(new File(mFileName), true);
                fw.write(build + mFormatter.format(new Date()) + ":" + cmdResult + "\n");
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
