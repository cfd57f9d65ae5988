/*
 * Client-side base that receives scan callbacks. A subclass implements onScanned, and onTransact
 * rebuilds the ScanCodeData from the Parcel before calling it. ScanCodeProviderStub uses
 * asInterface to wrap the listener binder a client sends with startScan.
 */
package com.renletro.scancode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScanCodeListenerStub extends Binder implements IScanCodeListener {
    public static IScanCodeListener asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.scancode.ScanCodeListener");
        return (localInterface == null || !(localInterface instanceof IScanCodeListener)) ? new ScanCodeListenerProxy(binder) : (IScanCodeListener) localInterface;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                data.enforceInterface("com.start.smartpos.aidl.device.scancode.ScanCodeListener");
                // A zero flag yields a null argument without touching CREATOR. Otherwise CREATOR
                // must read exactly what writeToParcel wrote in the proxy, or the Parcel is
                // misread.
                onScanned(data.readInt() != 0 ? (ScanCodeData) ScanCodeData.CREATOR.createFromParcel(data) : null);
                // The reply carries only the status header, since onScanned returns nothing.
                reply.writeNoException();
                break;
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.device.scancode.ScanCodeListener");
                break;
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
