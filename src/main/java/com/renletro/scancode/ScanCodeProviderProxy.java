/*
 * Client-side proxy for the scan service. startScan (code 1) sends the listener's binder and the
 * timeout and returns the service's int, while getScanState (code 2) sends only the token. Both
 * calls block until the reply arrives and recycle their Parcels in finally.
 */
package com.renletro.scancode;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ScanCodeProviderProxy implements IScanCodeProvider {
    private IBinder remote;

    ScanCodeProviderProxy(IBinder binder) {
        this.remote = binder;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public int startScan(IScanCodeListener listener, int timeout) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
            // Only the listener's binder crosses processes, and the service wraps it back into a
            // listener. A null listener is sent as a null binder.
            data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            data.writeInt(timeout);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int getScanState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
