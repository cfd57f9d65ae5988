package com.renletro.reader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the reader layer reports to, and the preparation of a reading. The main server that takes
 * the result reports is reached over HTTP through hostMap: each host name maps to the address used
 * when the name doesn't resolve, or always for the host "test", on mainServerPort. hostMap is empty
 * until the app fills it, and then nothing is reported.
 */
public enum ServerSettings {
    INSTANCE;

    public static int mainServerPort = 80;
    public static Map<String, String> hostMap = new LinkedHashMap<String, String>();

    private String key = "";

    /** The key that the result reports are encrypted with: the access key of the last reading. */
    public String getKey() {
        return key;
    }

    /**
     * Prepares a reading: takes the ManagerInfo's access key for the reports and puts its decode
     * server (host and port) in its server list. 0 when there is a server to try, -10 when none
     * is set. The decode server checks the credentials when the reading connects to it.
     */
    public int requestAuth(ManagerInfo info) {
        key = info.key() == null ? "" : info.key();
        if (info.host() != null && info.host().length() > 0) {
            info.setServer(new ReaderServerInfo(info.host(), info.port()));
        }
        return info.theSetServer().isEmpty() ? -10 : 0;
    }
}
