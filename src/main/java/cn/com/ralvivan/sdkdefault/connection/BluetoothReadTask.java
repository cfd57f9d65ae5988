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
	public final Object call() throws IOException, InterruptedException {
		Integer bytesRead;
		if (connection.socket != null) {
			// A socket's read can't be interrupted: it waits for bytes in steps that can, so a read
			// cancelled after its wait leaves the late reply to the next one.
			while (connection.inputStream.available() == 0) {
				Thread.sleep(10);
			}
			bytesRead = connection.inputStream.read(buffer, 0, buffer.length);
		} else {
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error -1");
			bytesRead = -1;
		}
		return bytesRead;
	}
}
