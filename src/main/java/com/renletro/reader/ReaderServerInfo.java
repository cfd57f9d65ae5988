package com.renletro.reader;

import java.io.Serializable;

/** A decode server's address; two are equal when host and port are. */
public class ReaderServerInfo implements Serializable {
    private String host;
    private int port;

    public ReaderServerInfo() {
    }

    public ReaderServerInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderServerInfo)) {
            return false;
        }
        ReaderServerInfo other = (ReaderServerInfo) o;
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
