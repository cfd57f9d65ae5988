/*
 * Client side of the binder calls. Each callN writes the interface token and the request into a
 * pooled parcel and transacts synchronously with code N on the remote binder. It then rethrows any
 * exception the remote side recorded and reads the reply string. Both parcels go back to the pool
 * in finally, even when the transaction fails. Codes and read order must match
 * PaymentProviderStub.onTransact.
 */
package com.renletro.payment;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PaymentProviderProxy implements PaymentProvider {

    /**
     * The binder that every call is sent through; asBinder hands back this same object.
     */
    private IBinder remote;

    PaymentProviderProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public String call1(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            // This token must equal the descriptor the stub passes to enforceInterface, or the
            // receiving side rejects the call.
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 1 selects case 1 in the stub. Flags 0 means a blocking call that waits for the
            // reply.
            remote.transact(1, data, reply, 0);

            // The stub writes a no-exception marker before the result, so readException must come
            // before readString.
            reply.readException();
            result = reply.readString();
        } finally {
            // The result string is read before recycling, so it stays valid after both parcels are
            // returned to the pool.
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call2(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 2 pairs with case 2 in the stub; the parcel steps match call1.
            remote.transact(2, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call3(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 3 pairs with case 3 in the stub.
            remote.transact(3, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call4(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 4 pairs with case 4 in the stub.
            remote.transact(4, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call5(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 5 pairs with case 5 in the stub.
            remote.transact(5, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call6(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 6 pairs with case 6 in the stub.
            remote.transact(6, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String call7(String request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.payment.PaymentProvider");
            data.writeString(request);

            // Code 7 pairs with case 7 in the stub.
            remote.transact(7, data, reply, 0);

            reply.readException();
            result = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
