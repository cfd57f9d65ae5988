/*
 * Server-side base class that sends code 1 to setParameter and code 2 to getParameter, reading
 * arguments and writing results in the same order DeviceManagerProxy uses.
 */
package com.renletro.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DeviceManagerStub extends Binder implements DeviceManagerProvider{
	
	/**
	 * Same-process callers get the implementation itself through queryLocalInterface, others get a
	 * DeviceManagerProxy, and a null binder gives null.
	 */
	public static DeviceManagerProvider asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface iInterface = binder
				.queryLocalInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");

		if (iInterface != null && iInterface instanceof DeviceManagerProvider) {
			return (DeviceManagerProvider) iInterface;
		}

		return new DeviceManagerProxy(binder);

	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		
		switch (code) {
		// Answers descriptor queries with the same string the proxy writes as its token.
		case INTERFACE_TRANSACTION:
			reply.writeString("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
			return true;
			
		case 1: {	
			data.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
			int paramType = data.readInt();
			// Reads must follow the proxy's write order; swapping them would exchange paramType
			// and value.
			int value = data.readInt();
			int ret = setParameter(paramType, value);
			reply.writeNoException();
			reply.writeInt(ret);
			return true;
		}		
		
		case 2: {	
			data.enforceInterface("com.start.smartpos.aidl.device.devicemanager.DeviceManagerProvider");
			int paramType = data.readInt();
			String ret = getParameter(paramType);
			reply.writeNoException();
			// A null result is written as a null string, and the proxy's readString returns null
			// for it.
			reply.writeString(ret);
			return true;
		}	
		
		}
		
		return super.onTransact(code, data, reply, flags);
	}	

}
