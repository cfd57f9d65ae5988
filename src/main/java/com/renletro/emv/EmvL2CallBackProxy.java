/*
 * Each callback method fills a fresh Parcel with the interface token and its arguments, and call
 * sends it under that method's code, from 1 for onMessage to 6 for onPair. call always recycles
 * both parcels, so no method touches its data parcel after calling it.
 */
package com.renletro.emv;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of EmvL2CallBack, used by the service to call back into the app that passed the
 * callback binder; codes and argument order match EmvL2CallBackStub.
 */
class EmvL2CallBackProxy implements EmvL2CallBack {
	private IBinder remote;

	EmvL2CallBackProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void onMessage(String msg) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		data.writeString(msg);
		call(1, data);
	}

	@Override
	public void onResult(Bundle pBundle) throws RemoteException {
		// Results, progress and finish share the Bundle encoding and differ only in code: 2, 3 and
		// 4.
		call(2, bundle(pBundle));
	}

	@Override
	public void onProgress(Bundle pBundle) throws RemoteException {
		call(3, bundle(pBundle));
	}

	@Override
	public void onFinish(Bundle pBundle) throws RemoteException {
		call(4, bundle(pBundle));
	}

	@Override
	public void onStrings(String[] pStrings) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		data.writeStringArray(pStrings);
		call(5, data);
	}

	@Override
	public void onPair(String name, String value) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		// name before value, the order the stub reads them.
		data.writeString(name);
		data.writeString(value);
		call(6, data);
	}

	/** The token, then a 1 and the Bundle, or 0 for a null Bundle. */
	private static Parcel bundle(Bundle pBundle) {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		if (pBundle != null) {
			data.writeInt(1);
			// The Bundle is written after the flag, so the reader can check the flag before
			// unparceling a Bundle.
			pBundle.writeToParcel(data, 0);
		} else {
			data.writeInt(0);
		}
		return data;
	}

	/** Sends a filled parcel under code and rethrows what the remote side reports. */
	private void call(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			// Flags 0 makes the transaction two-way, so this thread waits until the app's callback
			// returns.
			remote.transact(code, data, reply, 0);
			// Turns an exception written by the receiving side into one thrown here.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
