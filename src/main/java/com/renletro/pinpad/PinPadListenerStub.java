/*
 * Receiving side of PinPadListener. onTransact turns code 1 into onStatusChanged and code 2 into
 * onDataReceived. asInterface gives callers either the local listener or a PinPadListenerProxy
 * around a remote binder.
 */
package com.renletro.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PinPadListenerStub extends Binder implements PinPadListener {

    public static PinPadListener asInterface(IBinder binder) {
        IInterface localInterface;
        if (binder == null) {
            return null;
        }
        return ((localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener")) == null || !(localInterface instanceof PinPadListener)) ? new PinPadListenerProxy(binder) : (PinPadListener) localInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            return true;
        }
        if (code == 1) {
            data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener");
            onStatusChanged(data.readInt());
            reply.writeNoException();
            return true;
        }
        // Any code other than 1 or 2 goes to Binder's default handling; code 2 continues below.
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadListener");
        // A leading int of 0 means the sender passed null. Otherwise PinPadData's creator reads
        // the byte array and then the index.
        onDataReceived(data.readInt() != 0 ? (PinPadData) PinPadData.CREATOR.createFromParcel(data) : null);
        reply.writeNoException();
        return true;
    }
}
