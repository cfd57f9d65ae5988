/*
 * Connects owner.client to owner.host and owner.port and registers owner.callback on it. It then
 * generates an RSA key pair and sends the public key in a packet. The packet header is 2,0,0,32,
 * followed by the key length from intToBytes and then the key bytes. If connecting fails or
 * anything throws, it writes identityRequest to the reader, when a Bluetooth link exists, and
 * posts SERVER_CANNOT_CONNECT to the owner's handler. READ_CARD_START is posted to uiHandler only
 * if connectNotified is still false.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.helper.ConsantHelper;

final class ConnectThread extends Thread {

	private BluetoothHandlerThread owner;

	ConnectThread(BluetoothHandlerThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			// A client left by an earlier session is reused; closeClient nulls it to force a new
			// one.
			if (owner.client == null) {
				owner.client = new DeviceConnection();
			}
			if (!owner.client.connect(owner.host, owner.port)) {
				SenterLog.log("SENTER.DEVICE_LOG", "return nnnn");
				if(owner.bluetoothConnection!=null){
				owner.status = owner.bluetoothConnection.write(FrameCodec.identityRequest);}
				owner.handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
				return;
			}
			owner.client.setCallback(owner.callback);
			byte[] pubKey = owner.rsaUtils.genKeyPair();
			// Same layout as buildAesPacket's packet except the third byte, 0 here instead of 2.
			owner.connectPacket = new byte[8 + pubKey.length];
			owner.connectPacket[0] = 2;
			owner.connectPacket[1] = 0;
			owner.connectPacket[2] = 0;
			owner.connectPacket[3] = 32;
			byte[] pubKeyLenBytes = ByteUtils.intToBytes(pubKey.length);
			System.arraycopy(pubKeyLenBytes, 0, owner.connectPacket, 4,
					pubKeyLenBytes.length);
			System.arraycopy(pubKey, 0, owner.connectPacket, 8, pubKey.length);
			if (owner.client.send(owner.connectPacket)) {
				if(owner.bluetoothConnection!=null){
					owner.status = owner.bluetoothConnection.write(FrameCodec.identityRequest);}
				owner.handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
				return;
			}
			SenterLog.log("SENTER.DEVICE_LOG", "服务器连接成功！" + owner.host + ":"
					+ owner.port);
			if (!owner.connectNotified && owner.uiHandler != null) {
				owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
			}
		} catch (Exception e) {
			SenterLog.log("SENTER.DEVICE_LOG", "服务器连接失败: " + owner.host + ":"
					+ owner.port);
			if(owner.bluetoothConnection!=null){
			owner.status = owner.bluetoothConnection.write(FrameCodec.identityRequest);}
			owner.handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
		}
	}
}
