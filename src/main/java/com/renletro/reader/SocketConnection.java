/*
 * Exchanges framed card packets over a socket's data streams. Receiving reads a start byte, a
 * two-byte length, a body and an end byte, hands the whole frame to FrameCodec for decoding, and
 * stores the decoded bytes as the packet payload. Sending serializes the packet, encodes it with
 * FrameCodec and writes it only when encoding returns 0. Closing nulls the streams and socket, so
 * any later send or receive throws IOException.
 */
package com.renletro.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.renletro.packet.CardPacket;
import com.renletro.util.PacketUtil;
import com.renletro.util.SessionIds;
import com.renletro.util.ByteUtil2;
import com.renletro.codec.FrameCodec;

public class SocketConnection {

	public static CardPacket receive(CardPacket packet, DataInputStream input,
			SocketConnection connection) throws IOException {

		if (input == null) {
			throw new IOException("无法获取输入流");

		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] startByte = new byte[1];
		input.readFully(startByte);
		outputStream.write(startByte);
		byte[] lengthBytes = new byte[2];
		input.readFully(lengthBytes);
		// The length counts its own two bytes, so a value of 10 gives an 8-byte body and a 12-byte
		// frame in all; values below 2 are rejected because the body size would be negative.
		int length = PacketUtil.readLength(false, 0, 2, lengthBytes); // 长度
		if (length < 2) {
			throw new IOException("数据长度错误:" + length);
		}
		// 写入长度
		outputStream.write(lengthBytes);
		byte[] body = new byte[length - 2];
		input.readFully(body);
		outputStream.write(body);
		byte[] endByte = new byte[1];
		input.readFully(endByte);
		outputStream.write(endByte);
		// The decoder writes into this fixed 3000-byte buffer and reports the decoded size in
		// declen[0].
		byte[] dec = new byte[3000];
		short[] declen = new short[1];
		outputStream.flush();
		SrLog.logInfo("接收数据:"
				+ outputStream.toByteArray().length
				+ "\n"
				+ ByteUtil2.toHex(outputStream.toByteArray(), 1, 0,
						outputStream.toByteArray().length));
		int result = FrameCodec.decryptPlain(outputStream.toByteArray(),
				(short) outputStream.toByteArray().length, dec, declen, 2);
		SrLog.logDebug("解包结果:"
				+ result
				+ "\n"
				+ ByteUtil2.toHex(dec, 1, 0,
						declen[0]));
		// Only the first declen[0] decoded bytes become the payload, whatever result the decoder
		// returned.
		byte[] tmp = new byte[declen[0]];
		System.arraycopy(dec, 0, tmp, 0, declen[0]);
		SrLog.logInfo("len:" + declen[0]);
		packet.setPayload(tmp);
		return packet;
	}

	public static void writePacket(final SocketConnection connection,
			final CardPacket src, DataOutputStream output) throws IOException {
		byte[] data = src.toBytes();
		SrLog.logInfo("读头数据:" + data.length
				+ "\n" + ByteUtil2.toHex(data, 1, 0, data.length));
		byte[] enc = new byte[4096];
		short[] enclen = new short[1];
		SrLog.logInfo("开始封包");
		int result = FrameCodec.encryptFramed(data, (short) data.length, enc,
				enclen, 2);
		SrLog.logInfo("组包结果:" + result + "len:" + enclen[0]+"\n"+ByteUtil2.toHex(enc, 1, 0,
				enclen[0]));
		// A nonzero encoder result means nothing is written and no exception is raised.
		if (result == 0) {
			output.write(enc, 0, enclen[0]);
			output.flush();
		}
	}

	public CardPacket receive(CardPacket packet) throws IOException {
		// Reads from this connection's own input, which is null after close or if stream setup
		// failed.
		return receive(packet, this.input, this);
	}

	protected String remoteHost;
	protected int remotePort;
	protected String sessionKey = SessionIds.newSessionId();
	private Socket socket;
	public DataInputStream input;
	public DataOutputStream output;

	private Map attributes = new HashMap();

	/**
	 * If opening a stream fails, that stream stays null and later send or receive calls throw.
	 */
	protected SocketConnection(Socket socket) {

		this.socket = socket;
		if (this.socket != null) {
			try {
				this.input = new DataInputStream(socket.getInputStream());
				this.output = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
			}

			this.remoteHost = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
	}

	/**
	 * An immediate close first sends a 0xFF command, ignoring any send failure, before closing.
	 * Closing the socket also closes its streams, so the streams are closed directly only when
	 * there is no socket.
	 */
	public void close(boolean isImmediately) {
		if (isImmediately) {
			try {
				send(new CardPacket().withCommand((byte) 0xFF));
			} catch (IOException e) {
			} finally {
				try {
					if (this.socket != null) {
						this.socket.close();
					} else {
						if (this.input != null) {
							this.input.close();
						}
						if (this.output != null) {
							this.output.close();
						}
					}
				} catch (IOException e) {
				}
				this.input = null;
				this.output = null;
				this.socket = null;
			}

		} else {
			try {
				if (this.socket != null) {
					this.socket.close();
				} else {
					if (this.input != null) {
						this.input.close();
					}
					if (this.output != null) {
						this.output.close();
					}
				}
			} catch (IOException e) {
			}

			this.input = null;
			this.output = null;
			this.socket = null;
		}
	}

	/**
	 * Requires an open output stream and a non-null packet.
	 */
	public void send(CardPacket packet) throws IOException {
		if (this.output == null) {
			throw new IOException("无法获取输出流");

		}
		if (packet != null) {
			writePacket(this, packet, this.output);
		} else {
			throw new IOException("服务端获取输出异常");
		}
	}
}
