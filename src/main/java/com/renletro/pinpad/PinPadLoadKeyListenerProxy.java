/*
 * Client-side proxy that forwards onKeysLoaded to a remote listener as transaction 1. It sends the
 * list with writeTypedList after the interface token, then rethrows any remote exception found in
 * the reply.
 */
package com.renletro.pinpad;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class PinPadLoadKeyListenerProxy implements PinPadLoadKeyListener {

    private IBinder remote;

    PinPadLoadKeyListenerProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override // com.renletro.pinpad.PinPadLoadKeyListener
    public void onKeysLoaded(List lstKeyInfo) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener");
            // The stub rebuilds each element with PinPadConfig.CREATOR, so the list must hold
            // PinPadConfig items.
            data.writeTypedList(lstKeyInfo);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
