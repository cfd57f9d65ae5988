/*
 * Adapts the camera library's logger interface to WLogger. Each level formats the message with
 * String.format and its arguments, then logs the throwable's stack trace as a second entry at the
 * same level.
 */
package com.webank.facelight.ui.callback;

import android.util.Log;

import com.webank.mbank.wecamera.log.WeCameraLogger;
import com.webank.normal.tools.WLogger;

class CameraLogBridge extends WeCameraLogger.ILog {
    final FaceVerifyFragment outer;

    CameraLogBridge(FaceVerifyFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public void d(String tag, Throwable t, String msg, Object... args) {
        // A null throwable makes Log.getStackTraceString return an empty string, so an empty
        // second entry is logged. A message with format specifiers but too few arguments makes
        // String.format throw.
        WLogger.d(tag, String.format(msg, args));
        WLogger.d(tag, Log.getStackTraceString(t));
    }

    @Override
    public void e(String tag, Throwable t, String msg, Object... args) {
        WLogger.e(tag, String.format(msg, args));
        WLogger.e(tag, Log.getStackTraceString(t));
    }

    @Override
    public void i(String tag, Throwable t, String msg, Object... args) {
        WLogger.i(tag, String.format(msg, args));
        WLogger.i(tag, Log.getStackTraceString(t));
    }

    @Override
    public void v(String tag, Throwable t, String msg, Object... args) {
        WLogger.v(tag, String.format(msg, args));
        WLogger.v(tag, Log.getStackTraceString(t));
    }

    @Override
    public void w(String tag, Throwable t, String msg, Object... args) {
        WLogger.w(tag, String.format(msg, args));
        WLogger.w(tag, Log.getStackTraceString(t));
    }
}
