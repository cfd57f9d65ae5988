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
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		_data.writeString(msg);
		call(1, _data);
	}

	@Override
	public void onResult(Bundle pBundle) throws RemoteException {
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
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		_data.writeStringArray(pStrings);
		call(5, _data);
	}

	@Override
	public void onPair(String name, String value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		// name before value, the order the stub reads them.
		_data.writeString(name);
		_data.writeString(value);
		call(6, _data);
	}

	/** The token, then a 1 and the Bundle, or 0 for a null Bundle. */
	private static Parcel bundle(Bundle pBundle) {
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		if (pBundle != null) {
			_data.writeInt(1);
			pBundle.writeToParcel(_data, 0);
		} else {
			_data.writeInt(0);
		}
		return _data;
	}

	/** Sends a filled parcel under code and rethrows what the remote side reports. */
	private void call(int code, Parcel _data) throws RemoteException {
		Parcel _reply = Parcel.obtain();
		try {
			remote.transact(code, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
