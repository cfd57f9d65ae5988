/*
 * A static logging helper that writes to Android's log at error priority once level allows it.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SenterLog
{
  /**
   * log writes only when level is 5 or less, so this default keeps all output off until level is
   * lowered.
   */
  public static int level = Integer.MAX_VALUE;
  private static boolean enabled = false;
  private static String logDir = Environment.getExternalStorageState() + "/SenterVer";
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
  private static boolean active = true;
  private static String tagPrefix = "";
  private static int count = 0;
  private static int maxFileSize = 6291456;
  
  private static String buildTag(String tag)
  {
    String str;
    // An empty or null tag falls back to the simple class name of the first stack frame;
    // otherwise, e.g., SENTER.DEVICE_LOG becomes [SENTER.DEVICE_LOG].
    if ((TextUtils.isEmpty(tag)) && (Thread.currentThread().getStackTrace().length > 0))
    {
      String className = Thread.currentThread().getStackTrace()[0].getClassName();
      str = "[" + className.substring(1 + className.lastIndexOf(".")) + "]";
    }
    else
    {
      str = "[" + tag + "]";
    }
    return str;
  }
  
  public static final void log(String tag, String msg)
  {
    if (level <= 5) {
      Log.e(buildTag(tag), msg);
    }
  }
}
