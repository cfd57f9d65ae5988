/*
 * Receiving side of the EmvL2CallBack binder interface. A subclass implements the six callbacks,
 * and onTransact unpacks each incoming transaction by its code and calls the matching one.
 * asInterface goes the other way and turns an IBinder into an EmvL2CallBack. It returns the
 * in-process object when the binder has one registered under the descriptor, and otherwise wraps
 * the binder in EmvL2CallBackProxy.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EmvL2CallBackStub extends Binder implements EmvL2CallBack {
	/**
	 * Cast an IBinder object into an AIDL interface,
	 * generating a proxy if needed.
	 */
	public static EmvL2CallBack asInterface(IBinder obj) {
		// A null binder yields a null callback, which EmvL2ProviderStub then passes on to runWith.
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
		if (iin != null && iin instanceof EmvL2CallBack) {
			return ((EmvL2CallBack) iin);
		}
		return new EmvL2CallBackProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		Bundle bundle;
		switch (code) {
			// Answers the framework's descriptor query without an interface check.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				return true;
			}
			case 1: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				String message;
				message = data.readString();
				this.onMessage(message);
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				// An int flag precedes each Bundle: 0 means null and any other value means a
				// Bundle follows. Codes 3 and 4 use the same shape.
				bundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				this.onResult(bundle);
				reply.writeNoException();
				return true;
			}
			case 3: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				bundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				this.onProgress(bundle);
				reply.writeNoException();
				return true;
			}
			case 4: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				bundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				this.onFinish(bundle);
				reply.writeNoException();
				return true;
			}
			case 5: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				String[] strings;
				strings = data.createStringArray();
				this.onStrings(strings);
				reply.writeNoException();
				return true;
			}
			case 6: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2CallBack");
				String name;
				// name is read before value, so the sender must write them in that order.
				name = data.readString();
				String value;
				value = data.readString();
				this.onPair(name, value);
				reply.writeNoException();
				return true;
			}
		}
		// Codes other than 1 to 6 fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
