package com.renletro.idcardreader;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IdcardReaderProvider; each call sends the interface token plus arguments under a
 * fixed code that the stub switches on.
 */
class IdcardReaderProviderProxy implements IdcardReaderProvider {
    private IBinder remote;

    IdcardReaderProviderProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public int getStatus() throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, so they are returned even
        // when transact or readException throws.
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(1, parcelObtain, parcelObtain2, 0);
            // Rethrows any exception the service wrote, before the result is read; the reply must
            // be read in the order the stub wrote it.
            parcelObtain2.readException();
            return parcelObtain2.readInt();
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle queryCard(String str) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            // Code 6 carries the query string right after the token; the stub reads it in that
            // position.
            parcelObtain.writeString(str);
            this.remote.transact(6, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            // A 0 flag means the service returned null; otherwise the Bundle follows in the reply.
            return parcelObtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcelObtain2) : null;
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public int getVersion() throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            // Code 2 is getVersion even though the interface declares queryCard second; codes
            // follow the stub's switch, not the order of declaration.
            this.remote.transact(2, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            return parcelObtain2.readInt();
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getCardInfo() throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(3, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            return parcelObtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcelObtain2) : null;
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getReaderInfo() throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(4, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            return parcelObtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcelObtain2) : null;
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getExtraInfo() throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(5, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            return parcelObtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcelObtain2) : null;
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }
}
