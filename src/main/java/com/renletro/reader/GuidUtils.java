/*
 * Keeps one process-wide upper-case random UUID string. getCurrentId creates it on first use and
 * returns it until clearUUID drops it or newRandom replaces it.
 */
package com.renletro.reader;

import java.util.Locale;
import java.util.UUID;

public class GuidUtils {
    private String guid;
    private static GuidUtils instance;

    private GuidUtils() {
    }

    public static GuidUtils getInstance() {
        if (instance == null)
            instance = new GuidUtils();
        return instance;
    }

    public void clearUUID() {
        guid = null;
    }

    public String getCurrentId() {
        if (guid == null) {
            guid = newRandom();
        }
        // Logs on every call, not only when a new value is made.
        SrLog.logInfo("GUID:" + guid);
        return guid;
    }

    public String newRandom() {
        UUID uuid = UUID.randomUUID();
        guid = uuid.toString().toUpperCase(Locale.getDefault());
        return guid;
    }
}
