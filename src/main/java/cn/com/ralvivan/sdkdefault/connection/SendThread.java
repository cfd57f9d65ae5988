/*
 * Sends one byte array to the device on its own thread and logs it as hex first. If the data, the
 * output stream and the connection are all present and up, it writes and flushes the data.
 * Otherwise, when an output stream exists, it writes a two-byte 0xFF marker and closes the
 * connection.
 */
package cn.com.ralvivan.sdkdefault.connection;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.IOException;

/**
 * 发送数据线程
 */
final class SendThread extends Thread {

	private DeviceConnection connection;
	private final byte[] data;
	SendThread(DeviceConnection connection, byte[] data) {
		this.connection = connection;
		this.data = data;
	}
	
	/** 发送数据 */
	@Override
	public final void run() {
		try {
			SenterLog.log("SENTER.DEVICE_LOG", "发送:"+ByteUtils.toHex(data));
			// 如果连接正常，则发送数据
			if (null != data && null != connection.outputStream && connection.isConnected()) {
				connection.outputStream.write(data);
				connection.outputStream.flush();
			} else {
				// 发送出错数据并强制关闭连接
				if (null != connection.outputStream) {					
					SenterLog.log("SENTER.DEVICE_LOG", "强制发送出错数据!");
					connection.outputStream.write(new byte[]{(byte)0xFF,(byte)0xFF});
					connection.outputStream.flush();					
					connection.close();
				}				
			}
		}
		catch (IOException e) {
			SenterLog.log("SENTER.DEVICE_LOG", "写异常e"+e);
			// A write failure also closes the connection, and any error from closing is swallowed
			// so the thread just ends.
			try { connection.close(); } catch (IOException closeError) { }
		}
	}
}
