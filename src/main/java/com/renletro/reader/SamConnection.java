package com.renletro.reader;

import com.renletro.packet.CardPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connection to a decode server (its SAM), over SocketConnection's frames. connect logs in with
 * the ManagerInfo's credentials; send relays one card packet and answers the server's reply.
 */
public class SamConnection {

    /** The login packet's command; its data is the credentials as JSON. */
    public static final byte LOGIN = 0x01;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 10000;

    private ReaderServerInfo server;
    private SocketConnection connection;

    public SamConnection(Socket socket) {
        if (socket != null) {
            connection = new SocketConnection(socket);
        }
    }

    public void setServer(ReaderServerInfo server) {
        this.server = server;
    }

    public ReaderServerInfo getServer() {
        return server;
    }

    /**
     * 0 when the server took the login; the server's refusal code (above 0) when it didn't; -3
     * when the server can't be reached; -1 when the login exchange fails.
     */
    public int connect(ManagerInfo info) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(server.host(), server.port()), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            connection = new SocketConnection(socket);
        } catch (IOException | IllegalArgumentException e) {
            SrLog.logErrorWithTag("SamConnection", "connect " + server + ": " + e.getMessage());
            return -3;
        }
        try {
            byte[] login = loginJson(info).toString().getBytes(StandardCharsets.UTF_8);
            CardPacket reply = send(new CardPacket().withCommand(LOGIN).setData(login));
            return reply.getStatus();
        } catch (IOException | JSONException | RuntimeException e) {
            SrLog.logErrorWithTag("SamConnection", "login " + server + ": " + e.getMessage());
            return -1;
        }
    }

    private static JSONObject loginJson(ManagerInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ACCOUNT", info.accessAccount());
        json.put("PASSWORD", info.accessPassword());
        json.put("APP_ID", info.appid());
        json.put("TOKEN", info.token());
        json.put("AUTH_CODE", info.getAuthCode());
        json.put("READER_SERIAL", info.deviceSn());
        json.put("SDK_VERSION", info.driverVersion());
        Map identity = info.identity();
        if (identity != null) {
            json.put("IDENTITY", new JSONObject(identity));
        }
        return json;
    }

    public CardPacket send(CardPacket packet) throws IOException {
        if (connection == null) {
            throw new IOException("未连接服务器");
        }
        connection.send(packet);
        return connection.receive(new CardPacket());
    }

    /** Says goodbye (a 0xFF packet) and closes; nothing when it never connected. */
    public void close() {
        if (connection != null) {
            connection.close(true);
            connection = null;
        }
    }
}
