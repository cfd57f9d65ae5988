/*
 * Client-side proxy: setParameter sends code 1 with paramType then value, and getParameter sends
 * code 2 with paramType; each call blocks for the reply from DeviceManagerStub.
 */
package com.renletro.devicemanager;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class DeviceManagerProxy implements DeviceManagerProvider{

	private IBinder remote;
	
	DeviceManagerProxy(IBinder binder) {
		remote = binder;
	}

	@Override
	public int setParameter(int paramType, int value) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
	
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
			data.writeInt(paramType);
			// Argument order must match the stub's reads: paramType first, then value.
			data.writeInt(value);
			remote.transact(1, data, reply, 0);
			reply.readException();
			
			return reply.readInt();
		} finally {
			// Recycling in finally returns both parcels to the pool even when transact or
			// readException throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public String getParameter(int paramType) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
	
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
			data.writeInt(paramType);
			remote.transact(2, data, reply, 0);
			// Rethrows any exception the stub recorded instead of reading a result.
			reply.readException();
			
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public IBinder asBinder() {
		return remote;
	}
}
