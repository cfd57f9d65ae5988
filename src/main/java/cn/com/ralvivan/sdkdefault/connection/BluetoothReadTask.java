package cn.com.ralvivan.sdkdefault.connection;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Does one read into the caller's buffer, which may fill only part of it. Gives -1 when no socket
 * exists.
 */
final class BluetoothReadTask implements Callable {
	private final byte[] buffer;
	private ByteUtils connection;

	BluetoothReadTask(ByteUtils owner, byte[] data) {
		connection = owner;
		buffer = data;
	}

	@Override
	public final Object call() throws IOException {
		Integer bytesRead;
		if (connection.socket != null) {
			bytesRead = connection.inputStream.read(buffer, 0, buffer.length);
		} else {
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error -1");
			bytesRead = -1;
		}
		return bytesRead;
	}
}
