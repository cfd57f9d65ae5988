/*
 * Server-side base class: subclasses implement openDrawer, and onTransact unpacks incoming code 1
 * calls, runs openDrawer and writes the result back in the layout CashDrawerProxy reads.
 */
package com.renletro.cashdrawer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CashDrawerStub extends Binder implements CashDrawerProvider {
	
	/**
	 * Returns the local object itself when the binder lives in this process and wraps it in a
	 * proxy otherwise; a null binder yields null.
	 */
	public static CashDrawerProvider asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface iInterface = binder
				.queryLocalInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");

		if (iInterface != null && iInterface instanceof CashDrawerProvider) {
			return (CashDrawerProvider) iInterface;
		}

		return new CashDrawerProxy(binder);

	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
			return true;
			
		case 1: {	
			
			// Throws if the caller's interface token differs, so openDrawer never runs for a
			// mismatched caller.
			data.enforceInterface("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
			
			int ret = openDrawer();
			// This header must come before the int so that the proxy's readException finds it
			// first.
			reply.writeNoException();
			reply.writeInt(ret);
			
			return true;
		}		
		}
		
		return super.onTransact(code, data, reply, flags);
	}	

}
