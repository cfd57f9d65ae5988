/*
 * Stand-in for the Yifeng POS service's AIDL interface (the service app can't be had): the binder
 * interface that YifengPosReader calls, with a proxy for a bound service (calls 1 to 3 in this
 * order; byte arrays in and out).
 */
package com.yifengcom.yfpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface {

    /** Opens the RF field for up to timeoutMillis; the card's serial, or null. */
    byte[] rfidOpenEx(int timeoutMillis) throws RemoteException;

    void rfidCloseEx() throws RemoteException;

    /** The card's reply: its length (2 bytes, low first) and the bytes. */
    byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, this has no onTransact and no constructor calling
     * attachInterface.
     */
    abstract class Stub extends Binder implements IService {
        static final String DESCRIPTOR = "com.yifengcom.yfpos.service.IService";

        public static IService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IService) {
                return (IService) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements IService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * A generated AIDL proxy writes only the declared arguments; here every call writes a
             * byte array (null for open and close), then an int.
             */
            private byte[] call(int code, byte[] bytes, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(bytes);
                    data.writeInt(value);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] rfidOpenEx(int timeoutMillis) throws RemoteException {
                return call(FIRST_CALL_TRANSACTION, null, timeoutMillis);
            }

            @Override
            public void rfidCloseEx() throws RemoteException {
                call(FIRST_CALL_TRANSACTION + 1, null, 0);
            }

            @Override
            public byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 2, apdu, mode);
            }
        }
    }
}
