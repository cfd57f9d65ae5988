package cn.com.ralvivan.sdkdefault.connection;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.util.Arrays;

/** 接收数据线程 */
final class ReceiveThread extends Thread {

	private DeviceConnection connection;

	ReceiveThread(DeviceConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void run() {

		byte[] data = null;

		boolean firstFlag = true;
		int remaining = -1;
		int pending = 0;
		while (true) {

			try {
				// A packet always starts at index 0 of the shared read buffer: a fresh read fills it
				// from there and a leftover is moved there, so every slice below starts at zero.
				int length = pending > 0 ? pending : connection.inputStream.read(connection.readBuffer);
				// A leftover shorter than a header is topped up from the stream before its header
				// is parsed.
				while (pending > 0 && length >= 0 && length < 8) {
					int more = connection.inputStream.read(connection.readBuffer, length, connection.readBuffer.length - length);
					length = more == -1 ? -1 : length + more;
				}
				pending = 0;
				

				if (-1 == length) {
					break;
				}

				byte[] lengthBytes = new byte[4];

				// 新数据包：根据包头计算整包长度
				if (firstFlag == true) {
					
					// A header starting 0x01 0x20 carries its body length in bytes 2 to 5; the
					// total is that plus 6, so a length of 10 means a 16-byte packet.
					if (length >= 6 && (connection.readBuffer[0] == 0x01 && connection.readBuffer[1] == 0x20)) {
						lengthBytes[0] = connection.readBuffer[2];
						lengthBytes[1] = connection.readBuffer[3];
						lengthBytes[2] = connection.readBuffer[4];
						lengthBytes[3] = connection.readBuffer[5];
						remaining = ByteUtils.bytesToInt(lengthBytes);
						remaining = remaining + 6;
					}
					else if (length >= 8) {
						lengthBytes[0] = connection.readBuffer[4];
						lengthBytes[1] = connection.readBuffer[5];
						lengthBytes[2] = connection.readBuffer[6];
						lengthBytes[3] = connection.readBuffer[7];
						remaining = ByteUtils.bytesToInt(lengthBytes);
						remaining = remaining + 8;
					}
					else {
						// 数据不足一个包头，按本次读取的数据整体处理
						remaining = length;
					}
				}

				// A whole packet is delivered only when one read exactly finishes the remaining
				// count held in remaining.
				if ( remaining == length) {
					// 本次读取的数据正好补齐整包
					byte[] chunk = Arrays.copyOfRange(connection.readBuffer, 0, remaining);
					data = ByteUtils.concat(data, chunk);
					
					if (connection.callback != null) {
						connection.callback.onData(data);
					}
					data = null;
					firstFlag = true;
				}else if (remaining > length) {
					
					byte[] chunk = Arrays.copyOfRange(connection.readBuffer, 0, length);
					data = ByteUtils.concat(data, chunk);

					firstFlag = false;
					// remaining now holds the bytes still owed; the next reads skip header parsing until
					// it reaches zero or less.
					remaining = remaining - length;
					
				}else if(remaining < length){
					
					// Extra bytes beyond the packet are split off and moved to the front of the
					// buffer, where they are parsed as the start of the next packet.
					byte[] chunk = Arrays.copyOfRange(connection.readBuffer, 0, remaining);
					data = ByteUtils.concat(data, chunk);
					
					if (connection.callback != null) {
						connection.callback.onData(data);
					}
					data = null;
					firstFlag = true;
					System.arraycopy(connection.readBuffer, remaining, connection.readBuffer, 0, length - remaining);
					pending = length - remaining;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				String err = e.toString();
				// Only reset or timeout errors send the three-byte -1 marker to the callback;
				// every exception ends the loop.
				if ((err.indexOf("Connection reset by peer") >= 0) || (err.indexOf("Connection timed out") >= 0)) {
					byte[] disconnectMarker = { -1, -1,-1 };
					if (connection.callback != null)
						connection.callback.onData(disconnectMarker);
				}
				SenterLog.log("SENTER.DEVICE_LOG", "IOException读异常e"+e.toString());
				break;
			}
		}
	}
}
