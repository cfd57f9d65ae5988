package com.renletro.reader;

import java.util.List;

/**
 * Holds the reader settings (ManagerInfo) that the plugins and readers share, and which of its
 * decode servers answered last. Until a reader sets its own, the settings come from the Java
 * system properties reader.host, reader.port, reader.account, reader.password and reader.key:
 * the decode server to use and the credentials to give it.
 */
public class ReaderManagerService {

    private static ReaderManagerService manager;

    private ManagerInfo managerInfo;
    private int serverIndex = 0;

    private ReaderManagerService() {
        managerInfo = new ManagerInfo()
                .host(System.getProperty("reader.host"))
                .port(Integer.getInteger("reader.port", 0))
                .accessAccount(System.getProperty("reader.account"))
                .accessPassword(System.getProperty("reader.password"))
                .key(System.getProperty("reader.key"));
    }

    public static synchronized ReaderManagerService getManager() {
        if (manager == null) {
            manager = new ReaderManagerService();
        }
        return manager;
    }

    /** Drops the shared state; the next getManager starts from the settings again. */
    public static synchronized void stopServer() {
        manager = null;
    }

    public ReaderManagerService setManagerInfo(ManagerInfo managerInfo) {
        this.managerInfo = managerInfo;
        return this;
    }

    public ManagerInfo getManagerInfo() {
        return managerInfo;
    }

    /** Index, in the ManagerInfo's server list, of the server that answered last. */
    public int getServerIndex() {
        return serverIndex;
    }

    public void saveServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    /**
     * A server could not be reached or refused the connection: when it is the saved one, the next
     * reading starts from the server after it.
     */
    public void serverError(ReaderServerInfo server, int code) {
        RemoteLog.log("server error " + server + " (" + code + ")");
        List servers = managerInfo.theSetServer();
        if (servers.size() > 1 && server != null && server.equals(servers.get(serverIndex % servers.size()))) {
            serverIndex = (serverIndex + 1) % servers.size();
        }
    }
}
