/*
 * Reports the Android API level of the running device.
 */
package com.symevan.utils;

import android.os.Build;

/** Device facts that NetUtils reads. */
public final class DeviceUtils {
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
