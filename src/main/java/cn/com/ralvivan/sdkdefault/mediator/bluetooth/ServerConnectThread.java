/*
 * Performs the same connect-and-handshake as KeyExchangeThread, but for a DeviceSession. It opens
 * a DeviceConnection to the session's host and port, registers the session itself as callback, and
 * sends the RSA public key in a frame with an 8-byte header. A failed connect, a failed send or
 * any exception posts SERVER_CANNOT_CONNECT to DeviceSession's static handler. On success it posts
 * READ_CARD_START unless the session is busy.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.helper.ConsantHelper;

/**
 * 服务器连接线程
 */
final class ServerConnectThread extends Thread {
    /**
     * Session whose connection, key objects and flags this thread reads and replaces.
     */
    private DeviceSession owner;

    ServerConnectThread(final DeviceSession owner) {
        super();
        this.owner = owner;
    }

    /**
     * 连接服务器并发送RSA公钥
     * 如果业务服务器在线，则会连接成功
     */
    @Override
    public final void run() {
        try {
            owner.connection = new DeviceConnection();
            boolean isConnected = owner.connection.connect(owner.host, owner.port);
            if (!isConnected) {
                SenterLog.log("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                DeviceSession.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                return;
            }
            // The session itself receives the connection's data, unlike NfcDevice, which uses a
            // separate ResponseHandler.
            owner.connection.setCallback(owner);
            byte[] publicKey = owner.rsaUtils.genKeyPair();
            // Header bytes 2, 0, 0, 32, then the key length copied in from offset 4 and the key
            // from offset 8.
            owner.handshakePacket = new byte[publicKey.length + 8];
            owner.handshakePacket[0] = 2;
            owner.handshakePacket[1] = 0;
            owner.handshakePacket[2] = 0;
            owner.handshakePacket[3] = 32;
            byte[] lengthByte = ByteUtils.intToBytes(publicKey.length);
            System.arraycopy(lengthByte, 0, owner.handshakePacket, 4, lengthByte.length);
            System.arraycopy(publicKey, 0, owner.handshakePacket, 8, publicKey.length);
            boolean sendFailed = owner.connection.send(owner.handshakePacket);
            // send returns true on failure, so this branch is the error path.
            if (sendFailed) {
                SenterLog.log("SENTER.STAGE_LOG", "send rsa error！");
                DeviceSession.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            } else {
                SenterLog.log("SENTER.STAGE_LOG", "服务器连接成功！");
                // While busy is set, a successful connection posts no start notice.
                if (!owner.busy)
                    DeviceSession.messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
            }
        } catch (Exception e) {
            SenterLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + owner.host + ":" + owner.port);
            DeviceSession.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
        }
    }

}
