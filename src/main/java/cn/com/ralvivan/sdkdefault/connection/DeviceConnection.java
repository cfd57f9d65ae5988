/*
 * Keeps one TCP connection to a device, with Nagle's algorithm off and a 3000 ms connect timeout.
 * connect() closes any earlier socket first; on success it takes the streams, allocates a
 * 1024-byte readBuffer and starts a ReceiveThread. send() hands each payload to a new SendThread,
 * and close() interrupts the reader before closing the streams and socket. callback is volatile so
 * a value stored by setCallback is visible across threads.
 */
package cn.com.ralvivan.sdkdefault.connection;

import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.helper.LogUncaughtHandler;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class DeviceConnection {
	byte[] readBuffer;
	private Socket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	private ReceiveThread readThread = null;
	boolean sendSuccess = false;
	volatile DataCallback callback;

	public final void setCallback(DataCallback callback) {
		this.callback = callback;
	}

	public final boolean isConnected() {
		return this.socket != null && this.socket.isConnected()
				&& !this.socket.isClosed();
	}

	/**
	 * A failed socket connect is only logged, so the method returns false rather than throwing,
	 * and the unconnected socket stays stored, making isConnected false. IOException can still
	 * come from setTcpNoDelay or from getting the streams.
	 */
	public final synchronized boolean connect(String ip, int port) throws IOException {
		if (this.socket != null) {
			this.close();
		}

		if (this.socket == null) {
			this.socket = new Socket();
		}
		InetSocketAddress remoteInetSocketAddress = new InetSocketAddress(ip,
				port);
		socket.setTcpNoDelay(true);
		if (this.socket != null) {
			try {
				this.socket.connect(remoteInetSocketAddress, 3000);
			}
			catch (Exception e) {
				SenterLog.log("SENTER.DEVICE_LOG", "连接出现异常："
						+ e.toString());
				e.printStackTrace();
			}

			if (this.socket.isConnected() && !this.socket.isClosed()) {

				this.inputStream = this.socket.getInputStream();
				this.outputStream = this.socket.getOutputStream();
				this.readBuffer = new byte[1024];
				LogUncaughtHandler errorHandler = new LogUncaughtHandler();

				// close() nulls readThread, so each successful connect gets a new ReceiveThread,
				// since a Thread object can be started only once.
				if (this.readThread == null) {
					this.readThread = new ReceiveThread(this);
				}
				this.readThread.setName("socketreadThread");
				this.readThread.setUncaughtExceptionHandler(errorHandler);
				this.readThread.start();
				return true;

			}

		}
		return false;
	}

	/**
	 * The payload is written on a separate thread, and the method returns sendSuccess without
	 * waiting for that thread to finish.
	 */
	public final boolean send(byte[]sendBytes) {
		this.sendSuccess = false;
		LogUncaughtHandler  errorHandler = new LogUncaughtHandler();
		SendThread  sendThread = new SendThread(this, sendBytes);
		sendThread.setName("sendthread");
		sendThread.setUncaughtExceptionHandler(errorHandler);
		sendThread.start();
		return this.sendSuccess;
	}

	public final synchronized void close() throws IOException {

		// The reader thread is interrupted and dropped before the streams and socket close, then
		// all three fields are nulled so connect() can start over.
		if (this.readThread != null) {
			this.readThread.interrupt();
			this.readThread = null;
		}
		if (this.socket != null) {

			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream != null) {
				this.outputStream.flush();
				this.outputStream.close();
				this.outputStream = null;
			}
			this.socket.close();
			this.socket = null;
		}
	}
}
