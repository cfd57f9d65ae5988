/*
 * Binder plumbing for one remote call: asInterface turns the service's IBinder into an
 * AuthDataSource, and Proxy sends getData as a single transaction and unpacks the returned map.
 * The descriptor and transaction code must match the service's side for the call to reach getData.
 */
package com.renletro.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The auth-code service of the companion app (action
 * com.esaleb.sunrise.startserviceapp_1.action.MY_REMOTE_SERVICE) that ReaderUtil binds: getData
 * answers {code, info}, info being the auth code when code is 0.
 */
public interface AuthDataSource extends IInterface {

    Map getData() throws RemoteException;

    abstract class Stub extends Binder implements AuthDataSource {
        static final String DESCRIPTOR = "com.renletro.auth.AuthDataSource";
        static final int TRANSACTION_getData = IBinder.FIRST_CALL_TRANSACTION;

        /** null for null; the service itself when it is in this process; else a proxy. */
        public static AuthDataSource asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process answers with its own object, so calls skip parceling
            // entirely.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AuthDataSource) {
                return (AuthDataSource) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements AuthDataSource {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Map getData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getData, data, reply, 0);
                    // Rethrows an exception the service reported, before any of the map is read.
                    reply.readException();
                    // The map's values are unparcelled with this class's loader, so they must be
                    // types that loader can load.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    // Both parcels go back to the pool whether the transaction succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
