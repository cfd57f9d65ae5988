/*
 * Stand-in for the lansatec SDK's Base64 helper (cn.lansatec.libproject.util), which can't be had
 * here; it hands on to Android's Base64.
 */
package cn.lansatec.libproject.util;

import android.util.Base64;

public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
