/*
 * Creates the RFCOMM socket for a ByteUtils owner in its constructor and connects it in connect(),
 * which call() also runs. The constructor chooses one of three ways to create the socket, going by
 * Android release, manufacturer and model. It stores the result in the owner's socket field, null
 * if creation failed. connect() then connects that socket while holding the owner's lock, copies
 * its streams into the owner and reports the outcome to the owner's Handler.
 */
package cn.com.ralvivan.sdkdefault.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Build;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class BluetoothOpenTask implements Callable {

	private ByteUtils connection;

	public BluetoothOpenTask(ByteUtils owner) {

		super();
		this.connection = owner;
		BluetoothSocket socket = null;
		try {
			// Only a few exact pairs of release prefix and manufacturer take the reflective route
			// below; every other device goes to the else branch.
			boolean isCreateInsecureRfcommSocket = (Build.VERSION.RELEASE
					.startsWith("4.0.") && Build.MANUFACTURER.equals("samsung"))
					|| (Build.VERSION.RELEASE.startsWith("4.0.") && Build.MANUFACTURER
							.equals("HTC"))
					|| (Build.VERSION.RELEASE.startsWith("4.0.") && Build.MANUFACTURER
							.equals("Sony"))
					|| (Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER
							.equals("samsung"))
					|| (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE
							.equals("2.3.5"));

			if (isCreateInsecureRfcommSocket) {
				try {
					// The hidden createInsecureRfcommSocket(int) method is looked up by name and
					// invoked with the integer 6; any reflection failure is printed and leaves
					// socket null.
					socket = ((BluetoothSocket) this.connection.device
							.getClass()
							.getMethod("createInsecureRfcommSocket",
									new Class[] { Integer.TYPE }).invoke(
									owner.device, new Object[] { Integer
											.valueOf(6) }));
					SenterLog.log("SENTER.NFC_CARD_LOG", "getMethod() createInsecureRfcommSocket ok");

				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				catch (SecurityException e) {
					e.printStackTrace();
				}

			}
			else {
				// 判断MIUI4.2及Lenovo A820
				boolean   isRelease421=Build.VERSION.RELEASE.equals("4.2.1");
				boolean   isLenovoA820=Build.MODEL.equals("Lenovo A820");
				
				// The condition reads as (one manufacturer and model on release 4.2.1) or (one
				// other model on any release). Those devices get a secure service-record socket,
				// and all others an insecure one, both using the owner's serialUuid.
				boolean isCreateRfcommSocketToServiceRecord = (Build.MANUFACTURER
						.equals("Xiaomi") && Build.MODEL.equals("2013022")&&isRelease421)||isLenovoA820?true:false;
				
				if (isCreateRfcommSocketToServiceRecord) {
					
					socket = this.connection.device
							.createRfcommSocketToServiceRecord(connection.serviceUuid);
				}
				else {
					socket = this.connection.device
							.createInsecureRfcommSocketToServiceRecord(connection.serviceUuid);
				}
			}
			SenterLog.log("SENTER.NFC_CARD_LOG", "create() ok");
		
		}
		catch (Exception e) {
			e.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "create() failed" + e);
		}

		this.connection.socket = socket;

	}

	public final Boolean connect() throws IOException {
		Boolean btConnectionOk = false;
		synchronized (connection) {
			// With no socket created, the method returns false without sending any Handler
			// message.
			if (connection.socket != null) {

				SenterLog.log("SENTER.NFC_CARD_LOG", "open blue ok1");

				try {
					connection.socket.connect();
					
				}
				catch (Exception e) {
					// On a failed connect, the Handler receives message 113 with the device name,
					// the owner's streams and socket are closed, and false is returned. On
					// success, message 112 with the name is sent only after both streams are
					// stored.
					connection.handler.obtainMessage(113,
							this.connection.device.getName()).sendToTarget();
					e.printStackTrace();
					SenterLog.log("SENTER.NFC_CARD_LOG", "socket connect err: "
							+ e.getMessage());
					connection.close();
					return false;
				}
			

				connection.inputStream=connection.socket.getInputStream();
				connection.outputStream=connection.socket.getOutputStream();
				
				connection.handler.obtainMessage(112,
						this.connection.device.getName()).sendToTarget();
				SenterLog.log("SENTER.NFC_CARD_LOG", "open blue ok");
				btConnectionOk = true;
			}

		}
		return btConnectionOk;
	}

	@Override
	public final Object call() throws IOException {
		return this.connect();
	}
}
