/*
 * Client-side half of the card-reader interface. Each method writes the interface token and any
 * argument into a Parcel taken from the pool, sends it through the held IBinder with a fixed
 * transaction code, and unpacks the reply. The codes 1 to 6 and the reply layout must match the
 * switch in IdcardReaderProviderStub.onTransact, or calls reach the wrong method or misread the
 * result. Every call is synchronous (flags 0). Both parcels are recycled in a finally block, so
 * they go back to the pool even when transact or readException throws.
 */
package com.renletro.idcardreader;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IdcardReaderProviderProxy implements IdcardReaderProvider {
    /**
     * The binder that every call goes through; asBinder also hands it back so callers can reach
     * the underlying object.
     */
    private IBinder remote;

    IdcardReaderProviderProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public int getStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The stub's enforceInterface checks this token first, so it must be written before
            // any argument.
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(1, data, reply, 0);
            // Rethrows an exception the remote side recorded in the reply. This must run before
            // the result is read, because the exception header comes first in the reply.
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle queryCard(String query) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            // queryCard is declared second but uses code 6; the number only has to agree with the
            // stub's case for queryCard.
            data.writeString(query);
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            // The stub writes 1 followed by the Bundle, or 0 for null, so a 0 flag becomes a null
            // return here.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public int getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getCardInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getReaderInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // com.renletro.idcardreader.IdcardReaderProvider
    public Bundle getExtraInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.idcardreader.IdcardReaderProvider");
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
