package com.renletro.util;

import java.util.UUID;

/** Session ids for reader connections, and the blank test used with them. */
public class SessionIds {

    private SessionIds() {
    }

    /** A fresh random id: 32 lower-case hex digits. */
    public static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** True for null, "" and white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
