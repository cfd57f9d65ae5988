/*
 * Server-side half of the card-reader interface. A concrete subclass supplies the six methods, and
 * onTransact decodes each incoming Parcel, calls the matching method and writes the result in the
 * layout the proxy reads. asInterface is the client entry point that chooses between a local
 * object and a proxy. Each case checks the interface token first, then writes the no-exception
 * header before the value, which is the order the proxy's readException and reads expect.
 */
package com.renletro.idcardreader;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IdcardReaderProviderStub extends Binder implements IdcardReaderProvider {
    public static IdcardReaderProvider asInterface(IBinder binder) {
        IInterface localInterface;
        if (binder == null) {
            return null;
        }
        // If queryLocalInterface yields an object implementing the interface, calls go to it
        // directly without marshalling. Otherwise, including when the binder is remote, it is
        // wrapped in IdcardReaderProviderProxy.
        return ((localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider")) == null || !(localInterface instanceof IdcardReaderProvider)) ? new IdcardReaderProviderProxy(binder) : (IdcardReaderProvider) localInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            return true;
        }
        switch (code) {
            case 1:
                // Throws SecurityException when the caller's token differs, so a mismatched client
                // fails before the implementation runs.
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                int status = getStatus();
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            case 2:
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                int version = getVersion();
                reply.writeNoException();
                reply.writeInt(version);
                return true;
            case 3:
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle cardInfo = getCardInfo();
                reply.writeNoException();
                if (cardInfo != null) {
                    // Flag 1 tells the proxy that a Bundle follows; writeToParcel with flag 1
                    // marks the Bundle as a return value.
                    reply.writeInt(1);
                    cardInfo.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 4:
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle readerInfo = getReaderInfo();
                reply.writeNoException();
                if (readerInfo != null) {
                    reply.writeInt(1);
                    readerInfo.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 5:
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle extraInfo = getExtraInfo();
                reply.writeNoException();
                if (extraInfo != null) {
                    reply.writeInt(1);
                    extraInfo.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 6:
                data.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                // The query string is the only argument and is read right after the token, in the
                // order the proxy wrote it.
                Bundle queryResult = queryCard(data.readString());
                reply.writeNoException();
                if (queryResult != null) {
                    reply.writeInt(1);
                    queryResult.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            default:
                // Unknown codes go to Binder's default handling rather than being rejected here.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
