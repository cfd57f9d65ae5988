package com.renletro.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of PinPadLoadKeyListener; only code 1, onKeysLoaded, is handled.
 */
public abstract class PinPadLoadKeyListenerStub extends Binder implements PinPadLoadKeyListener {

    public static PinPadLoadKeyListener asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface;
        if (iBinder == null) {
            return null;
        }
        return ((iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener")) == null || !(iInterfaceQueryLocalInterface instanceof PinPadLoadKeyListener)) ? new PinPadLoadKeyListenerProxy(iBinder) : (PinPadLoadKeyListener) iInterfaceQueryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (i == 1598968902) {
            parcel2.writeString("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener");
            return true;
        }
        if (i != 1) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener");
        // The list is rebuilt with PinPadConfig.CREATOR, so the sender must write PinPadConfig
        // items.
        onKeysLoaded(parcel.createTypedArrayList(PinPadConfig.CREATOR));
        parcel2.writeNoException();
        return true;
    }
}
