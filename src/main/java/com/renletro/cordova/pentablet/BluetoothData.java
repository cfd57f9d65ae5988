package com.renletro.cordova.pentablet;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The pen tablet's Bluetooth serial (SPP) link: connects to the tablet, reads its pen packets and
 * posts each to the handler (what 1, obj the packet: [2] button, [3-4] x, [5-6] y, [7-8] pressure,
 * little-endian); write sends the tablet a command.
 */
public class BluetoothData {
	private static final String TAG = "BluetoothData";
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int PACKET_SIZE = 9;
	private final Handler handler;
	private BluetoothSocket socket;
	private OutputStream out;
	/** The connection under way; stop() or a newer connect() takes its place. */
	private Thread link;

	public BluetoothData(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized void connect(final BluetoothDevice device) {
		stop();
		link = new Thread(TAG) {
			@Override
			public void run() {
				BluetoothSocket s = null;
				try {
					s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// The socket is kept before it connects, so that stop() can close it meanwhile.
					synchronized (BluetoothData.this) {
						if (link != this) {
							return;
						}
						socket = s;
					}
					s.connect();
					synchronized (BluetoothData.this) {
						if (socket != s) {
							return;
						}
						out = s.getOutputStream();
					}
					read(s.getInputStream());
				} catch (IOException e) {
					Log.e(TAG, "link closed: " + e.getMessage());
				}
			}
		};
		link.start();
	}

	private void read(InputStream in) throws IOException {
		while (true) {
			byte[] packet = new byte[PACKET_SIZE];
			for (int n = 0; n < PACKET_SIZE; ) {
				int r = in.read(packet, n, PACKET_SIZE - n);
				if (r < 0) {
					throw new IOException("end of stream");
				}
				n += r;
			}
			handler.obtainMessage(1, packet).sendToTarget();
		}
	}

	public synchronized void write(byte[] data) {
		if (out == null) {
			return;
		}
		try {
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "write: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close: " + e.getMessage());
			}
		}
		socket = null;
		out = null;
		link = null;
	}
}
