/*
 * Service-side base for the scan provider. onTransact decodes codes 1 and 2, calls the subclass's
 * startScan or getScanState, and writes the int result after a no-exception header. asInterface
 * returns a local implementation when the binder holds one for this token, and a
 * ScanCodeProviderProxy otherwise.
 */
package com.renletro.scancode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScanCodeProviderStub extends Binder implements IScanCodeProvider {
    public static IScanCodeProvider asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
        return (localInterface == null || !(localInterface instanceof IScanCodeProvider)) ? new ScanCodeProviderProxy(binder) : (IScanCodeProvider) localInterface;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                data.enforceInterface("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
                // The listener binder is read before the timeout, matching the proxy's write
                // order. asInterface turns the client's binder into a ScanCodeListenerProxy so the
                // implementation can call onScanned back across processes. A null binder gives a
                // null listener.
                int startScan = startScan(ScanCodeListenerStub.asInterface(data.readStrongBinder()), data.readInt());
                reply.writeNoException();
                reply.writeInt(startScan);
                break;
            case 2:
                data.enforceInterface("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
                int scanState = getScanState();
                reply.writeNoException();
                reply.writeInt(scanState);
                break;
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.device.scancode.ScanCodeProvider");
                break;
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
