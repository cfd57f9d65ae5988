/*
 * Receiving side of PinPadLoadKeyListener. asInterface returns a local listener or wraps a remote
 * binder in PinPadLoadKeyListenerProxy. onTransact accepts only code 1, which it decodes into a
 * list for onKeysLoaded.
 */
package com.renletro.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PinPadLoadKeyListenerStub extends Binder implements PinPadLoadKeyListener {

    public static PinPadLoadKeyListener asInterface(IBinder binder) {
        IInterface localInterface;
        if (binder == null) {
            return null;
        }
        return ((localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener")) == null || !(localInterface instanceof PinPadLoadKeyListener)) ? new PinPadLoadKeyListenerProxy(binder) : (PinPadLoadKeyListener) localInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener");
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadLoadKeyListener");
        // createTypedArrayList reads the count and per-item null markers written by writeTypedList
        // and builds each element through PinPadConfig.CREATOR; a null list sent by the proxy
        // arrives as null.
        onKeysLoaded(data.createTypedArrayList(PinPadConfig.CREATOR));
        reply.writeNoException();
        return true;
    }
}
