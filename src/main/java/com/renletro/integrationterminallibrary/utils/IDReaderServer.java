/*
 * Wraps one SamConnection to the ID-card decode server. connect reads the host, port and manager
 * info from ReaderManagerService and opens the link; send turns a DataPackage into a CardPacket
 * and the reply back into a DataPackage; close ends the link. connect must succeed before send,
 * and the same connection object is reused across calls.
 */
package com.renletro.integrationterminallibrary.utils;

import com.renletro.integrationterminallibrary.utils.protocols.DataPackage;
import com.renletro.packet.CardPacket;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.SamConnection;

import java.io.IOException;

/**
 * The ID-card decode server (its SAM) for the terminal's reader: the reader layer's SamConnection
 * to the server that the reader settings (ReaderManagerService) name, carrying the reader's
 * packets both ways.
 */
public class IDReaderServer {
    private final SamConnection connection = new SamConnection(null);

    /**
     * 0 when the server took the login; the server's refusal code (above 0) when it didn't; below 0
     * when it can't be reached.
     */
    public int connect() {
        ManagerInfo info = ReaderManagerService.getManager().getManagerInfo();
        // The server address is set again on every connect, so a change in the reader settings
        // takes effect at the next connect.
        connection.setServer(new ReaderServerInfo(info.host(), info.port()));
        return connection.connect(info);
    }

    /** Hands one reader packet to the SAM and answers the SAM's packet. */
    public DataPackage send(DataPackage pkg) throws IOException {
        CardPacket reply = connection.send(new CardPacket().withCommand(pkg.cmd()).setData(pkg.datas()));
        return new DataPackage().cmd(reply.getCommand()).status((byte) reply.getStatus()).datas(reply.getData());
    }

    public void close() {
        connection.close();
    }
}
