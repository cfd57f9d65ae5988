/*
 * Null-safe check treating null, empty and whitespace-only strings as blank.
 */
package com.daldero.sunrizetech.srscdlibrary.idcard;

public final class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
