package com.renletro.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of PinPadListener; code 1 is onStatusChanged and code 2 is onDataReceived.
 */
public abstract class PinPadListenerStub extends Binder implements PinPadListener {

    public static PinPadListener asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface;
        if (iBinder == null) {
            return null;
        }
        return ((iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener")) == null || !(iInterfaceQueryLocalInterface instanceof PinPadListener)) ? new PinPadListenerProxy(iBinder) : (PinPadListener) iInterfaceQueryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (i == 1598968902) {
            parcel2.writeString("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            return true;
        }
        if (i == 1) {
            parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            onStatusChanged(parcel.readInt());
            parcel2.writeNoException();
            return true;
        }
        if (i != 2) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener");
        // A leading 0 int stands for null data; otherwise a PinPadData is read from the parcel.
        onDataReceived(parcel.readInt() != 0 ? (PinPadData) PinPadData.CREATOR.createFromParcel(parcel) : null);
        parcel2.writeNoException();
        return true;
    }
}
