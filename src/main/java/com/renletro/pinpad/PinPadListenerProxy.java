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

    PinPadListenerProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override // com.renletro.pinpad.PinPadListener
    public void onStatusChanged(int status) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            parcelObtain.writeInt(status);
            this.remote.transact(1, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.pinpad.PinPadListener
    public void onDataReceived(PinPadData data) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            // A leading 0 stands for null data; otherwise 1 and the PinPadData follow.
            if (data != null) {
                parcelObtain.writeInt(1);
                data.writeToParcel(parcelObtain, 0);
            } else {
                parcelObtain.writeInt(0);
            }
            this.remote.transact(2, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }
}
