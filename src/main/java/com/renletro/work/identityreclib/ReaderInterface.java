/*
 * Declares a reader device's lifecycle (open, check, close, release) plus its name and data
 * channel.
 */
package com.renletro.work.identityreclib;

import android.app.Activity;
import android.os.Handler;

/**
 * 身份证读卡器实现接口
 */
public interface ReaderInterface {

	DataTransChannel getDataTransChannel();
	
	void setActivityAndHandler(Activity activity , Handler handler);
	
	void release();

	void close();
	
	String getDevName();
	
	boolean isOpen();

	boolean open();
}
