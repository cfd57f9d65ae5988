/*
 * Client-side Binder proxy that packs openDrawer into transaction code 1 and unpacks the int
 * reply; CashDrawerStub.asInterface creates it when the binder belongs to another process.
 */
package com.renletro.cashdrawer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CashDrawerProxy implements CashDrawerProvider {

    private IBinder remote;

    CashDrawerProxy(IBinder binder) {
        remote = binder;
    }

    @Override
    public int openDrawer() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.cashdrawer.CashDrawerProvider");
            // Flag 0 makes this a blocking two-way call, and code 1 must match the stub's case 1.
            remote.transact(1, data, reply, 0);
            reply.readException();

            return reply.readInt();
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
