package com.renletro.idcardreader;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IdcardReaderProviderStub extends Binder implements IdcardReaderProvider {
    /**
     * Returns the local object for in-process callers and a proxy for remote ones; null binder
     * gives null.
     */
    public static IdcardReaderProvider asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface;
        if (iBinder == null) {
            return null;
        }
        // The descriptor string must match the one the proxy writes as its interface token, or
        // enforceInterface rejects the call.
        return ((iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider")) == null || !(iInterfaceQueryLocalInterface instanceof IdcardReaderProvider)) ? new IdcardReaderProviderProxy(iBinder) : (IdcardReaderProvider) iInterfaceQueryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (i == 1598968902) {
            parcel2.writeString("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            return true;
        }
        // Each case checks the token first, then writes writeNoException before the result,
        // because the proxy calls readException before reading the value.
        switch (i) {
            case 1:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                int status = getStatus();
                parcel2.writeNoException();
                parcel2.writeInt(status);
                return true;
            case 2:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                int version = getVersion();
                parcel2.writeNoException();
                parcel2.writeInt(version);
                return true;
            case 3:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle cardInfo = getCardInfo();
                parcel2.writeNoException();
                // A null Bundle is sent as a single 0 int; a 1 marks a Bundle that follows, and
                // the proxy reads the same flag.
                if (cardInfo != null) {
                    parcel2.writeInt(1);
                    cardInfo.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
                return true;
            case 4:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle readerInfo = getReaderInfo();
                parcel2.writeNoException();
                if (readerInfo != null) {
                    parcel2.writeInt(1);
                    readerInfo.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
                return true;
            case 5:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                Bundle extraInfo = getExtraInfo();
                parcel2.writeNoException();
                if (extraInfo != null) {
                    parcel2.writeInt(1);
                    extraInfo.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
                return true;
            case 6:
                parcel.enforceInterface("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
                // The query string is the only argument read; a null string written by the proxy
                // arrives as null.
                Bundle bundleQueryCard = queryCard(parcel.readString());
                parcel2.writeNoException();
                if (bundleQueryCard != null) {
                    parcel2.writeInt(1);
                    bundleQueryCard.writeToParcel(parcel2, 1);
                } else {
                    parcel2.writeInt(0);
                }
                return true;
            default:
                // Unknown codes go to Binder, which returns false for them.
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
