/*
 * Appends timestamped lines to one log file through a single background writer thread. Callers of
 * log add messages to a list guarded by mLock and wake the thread, which drains the list oldest
 * first, appending each line, and then waits again. initCmdLog must run before getCmdLog returns
 * anything but null.
 */
package com.renletro.cordova.commandtransfer;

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

/**
 * 日志模块
 * 
 */
public class CmdLog {
	private String mFileName;// 日志文件名称
	private String build = "设备信息：" + android.os.Build.BRAND + "	" + android.os.Build.MODEL + "	" + android.os.Build.VERSION.RELEASE + "\n";// 版本信息

	private Object mLock = new Object();
	private List<String> mList = new ArrayList<String>();
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static CmdLog mCmdLog;

	private CmdLog(String path, boolean allowMultiFile) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// The day is fixed at construction, so an instance kept past midnight keeps writing to the
		// earlier day's file; mFileName is path plus name, so path must end with a separator.
		final String name = dayFormat.format(new Date()) + ".log";
		mFileName = path + name;

		File file = new File(path, name);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
		}
		if (!allowMultiFile) {
			// 删除当天以外的日志文件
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
	 * Only the first call creates the instance; later path and allowMultiFile arguments are
	 * ignored.
	 */
	public static CmdLog initCmdLog(String path, boolean allowMultiFile) {
		if (mCmdLog == null) mCmdLog = new CmdLog(path, allowMultiFile);
		return mCmdLog;
	}

	/**
	 * Returns null until initCmdLog has run.
	 */
	public static CmdLog getCmdLog() {
		return mCmdLog;
	}

	public void log(String msg) {
		// The message is added under mLock and then the writer is woken; notify must be called
		// while holding mLock.
		synchronized (mLock) {
			mList.add(msg);
			try {
				mLock.notify();
			} catch (Exception e) {

			}
		}
	}
	
	public void log(Throwable throwable) {
		StringBuilder builder = new StringBuilder();
		// Only the stack frames are recorded, joined with no separator; the throwable's message is
		// not included.
		for (StackTraceElement item:throwable.getStackTrace()){
			builder.append(item.toString());
		}
		synchronized (mLock) {
			mList.add(builder.toString());
			try {
				mLock.notify();
			} catch (Exception e) {

			}
		}
	}

	class LogThread extends Thread{
		@Override
		public void run() {
			writeLog(build);
			while (true) {
				synchronized (mLock) {
					// Lines are written while mLock is held, so callers of log block until the
					// queued lines are flushed.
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
