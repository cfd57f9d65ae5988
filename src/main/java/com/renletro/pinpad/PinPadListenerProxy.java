package com.renletro.pinpad;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side used by the service to call back into the app that passed the listener binder during
 * PIN entry; code 1 is onStatusChanged and code 2 is onDataReceived, as PinPadListenerStub reads.
 */
class PinPadListenerProxy implements PinPadListener {

    private IBinder remote;

    PinPadListenerProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override // com.renletro.pinpad.PinPadListener
    public void onStatusChanged(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            data.writeInt(status);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.pinpad.PinPadListener
    public void onDataReceived(PinPadData pinPadData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            // A leading 0 stands for null data; otherwise 1 and the PinPadData follow.
            if (pinPadData != null) {
                data.writeInt(1);
                pinPadData.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
