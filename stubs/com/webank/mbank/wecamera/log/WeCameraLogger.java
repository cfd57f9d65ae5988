package com.webank.mbank.wecamera.log;

/**
 * Stand-in for the vendor camera library's logger (the face-verification SDK can't be had): the
 * log sink that a caller plugs in.
 */
public class WeCameraLogger {
    public abstract static class ILog {
        public abstract void d(String tag, Throwable t, String msg, Object... args);

        public abstract void e(String tag, Throwable t, String msg, Object... args);

        public abstract void i(String tag, Throwable t, String msg, Object... args);

        public abstract void v(String tag, Throwable t, String msg, Object... args);

        public abstract void w(String tag, Throwable t, String msg, Object... args);
    }
}
