/*
 * Service-side base for IPsamProvider. A subclass supplies the four operations, and onTransact
 * unpacks each incoming Parcel, calls the matching method and writes a no-exception header
 * followed by the result. asInterface gives callers either a local implementation or a
 * PsamProviderProxy for a remote binder.
 */
package com.renletro.psam;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PsamProviderStub extends Binder implements IPsamProvider {
    public static IPsamProvider asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A local object is returned only when the binder reports an IPsamProvider for this exact
        // token. Otherwise calls go through a proxy, and a null binder yields null.
        IInterface localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.psam.PSAMProvider");
        return (localInterface == null || !(localInterface instanceof IPsamProvider)) ? new PsamProviderProxy(binder) : (IPsamProvider) localInterface;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                data.enforceInterface("com.start.smartpos.aidl.device.psam.PSAMProvider");
                boolean powerOn = powerOn(data.readInt());
                reply.writeNoException();
                // The proxy reads any nonzero int as true, so 1 and 0 are enough here.
                reply.writeInt(powerOn ? 1 : 0);
                break;
            case 2:
                data.enforceInterface("com.start.smartpos.aidl.device.psam.PSAMProvider");
                boolean powerOff = powerOff(data.readInt());
                reply.writeNoException();
                reply.writeInt(powerOff ? 1 : 0);
                break;
            case 3:
                data.enforceInterface("com.start.smartpos.aidl.device.psam.PSAMProvider");
                // Java evaluates arguments left to right, so the slot is read before the APDU
                // array, matching the proxy's write order.
                byte[] exchangeApdu = exchangeApdu(data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(exchangeApdu);
                break;
            case 4:
                data.enforceInterface("com.start.smartpos.aidl.device.psam.PSAMProvider");
                byte[] atr = getAtr(data.readInt());
                reply.writeNoException();
                reply.writeByteArray(atr);
                break;
            // Answers the framework's descriptor query with the same token the proxy writes.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.device.psam.PSAMProvider");
                break;
            default:
                // Unknown codes are passed to Binder's own handling, whose return value is
                // reported.
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
