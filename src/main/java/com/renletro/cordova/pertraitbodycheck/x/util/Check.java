/*
 * trim drops leading and trailing spaces and control characters before the length test.
 */
package com.renletro.cordova.pertraitbodycheck.x.util;

public class Check {
    /** True for null or an empty (or blank) string. */
    public static boolean IsStringNULL(String s) {
        return s == null || s.trim().length() == 0;
    }
}
