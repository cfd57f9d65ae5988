/*
 * Runs once on a background thread to open the TCP connection for an NfcDevice and send it a
 * handshake frame that carries a newly generated RSA public key. It stores the new connection and
 * the frame in the owner's fields, then reports the result to the owner's static message handler.
 * A failed connect, a failed send or any exception posts SERVER_CANNOT_CONNECT, which
 * NfcMessageHandler turns into a retry. Success posts READ_CARD_START unless the owner is
 * retrying.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.helper.ConsantHelper;

/**
 * 密钥交换线程
 */
final class KeyExchangeThread extends Thread {
    /**
     * Device whose connection, key objects and flags this thread reads and replaces.
     */
    private NfcDevice owner;

    KeyExchangeThread(final NfcDevice owner) {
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
            owner.tcpClient = new DeviceConnection();
            final boolean isConnected = owner.tcpClient.connect(owner.host, owner.port);
            if (!isConnected) {
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                return;
            }
            // The owner's callback is attached before the handshake goes out, so any reply to it
            // can already be delivered.
            owner.tcpClient.setCallback(owner.callback);
            final byte[] publicKey = owner.rsaUtils.genKeyPair();
            // Frame layout is four header bytes, the key length copied in from offset 4, then the
            // key from offset 8; buildCardRequest uses the same layout with 2 in byte 2.
            owner.handshakePacket = new byte[publicKey.length + 8];
            owner.handshakePacket[0] = 2;
            owner.handshakePacket[1] = 0;
            owner.handshakePacket[2] = 0;
            owner.handshakePacket[3] = 32;
            final byte[] lengthByte = ByteUtils.intToBytes(publicKey.length);
            System.arraycopy(lengthByte, 0, owner.handshakePacket, 4, lengthByte.length);
            System.arraycopy(publicKey, 0, owner.handshakePacket, 8, publicKey.length);
            final boolean sendFailed = owner.tcpClient.send(owner.handshakePacket);
            // send returns true on failure, so this triggers the retry path.
            if (sendFailed) {
                NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            } else {
                SenterLog.log("SENTER.DEVICE_LOG", "服务器连接成功！" + owner.host + ":" + owner.port);
                // Once a failure has set retrying, a successful reconnect posts no start notice.
                if (!owner.retrying)
                    NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
            }
        } catch (final Exception e) {
            SenterLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + owner.host + ":" + owner.port);
            NfcDevice.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
        }
    }

}
