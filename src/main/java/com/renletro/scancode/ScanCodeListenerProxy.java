/*
 * Service-side proxy used to call back a client's scan listener. onScanned sends the ScanCodeData
 * under transaction code 1 and waits for the client's reply.
 */
package com.renletro.scancode;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ScanCodeListenerProxy implements IScanCodeListener {
    private IBinder remote;

    ScanCodeListenerProxy(IBinder binder) {
        this.remote = binder;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public void onScanned(ScanCodeData scanCodeData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.scancode.ScanCodeListener");
            // A leading 1 or 0 marks whether a ScanCodeData follows, so null can be sent.
            // ScanCodeListenerStub reads this flag before unparceling.
            if (scanCodeData != null) {
                data.writeInt(1);
                scanCodeData.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
