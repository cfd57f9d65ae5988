/*
 * Prints the failing thread's name and the exception message to standard output, then prints the
 * stack trace.
 */
package cn.com.ralvivan.sdkdefault.helper;

/**
 * 输出异常处理
 */
public final class LogUncaughtHandler implements Thread.UncaughtExceptionHandler {

    /** 异常回调 */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        System.out.println("This is:" + t.getName() + ",Message:" + e.getMessage());
        e.printStackTrace();
    }
}
