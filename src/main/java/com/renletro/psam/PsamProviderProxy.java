/*
 * Client-side Binder proxy for IPsamProvider. Each call packs the interface token and its
 * arguments into a pooled Parcel and sends it to the remote binder under a fixed transaction code:
 * 1 power on, 2 power off, 3 APDU exchange, 4 ATR. It then reads back the result. The codes and
 * the argument order must match the switch in PsamProviderStub.onTransact. Both Parcels are
 * recycled in finally, even when transact or readException throws.
 */
package com.renletro.psam;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PsamProviderProxy implements IPsamProvider {
    private IBinder remote;

    PsamProviderProxy(IBinder binder) {
        this.remote = binder;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public boolean powerOn(int slot) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must equal the string PsamProviderStub enforces, or the receiving side
            // rejects the call before the implementation runs.
            data.writeInterfaceToken("com.start.smartpos.aidl.device.psam.PSAMProvider");
            data.writeInt(slot);
            // Flags 0 makes the call two-way, so this thread blocks until the service has written
            // the reply.
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            // readException first consumes the status header and rethrows any exception the
            // service reported. Any nonzero int then counts as true, matching the stub's 1/0
            // encoding.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean powerOff(int slot) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.psam.PSAMProvider");
            data.writeInt(slot);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public byte[] exchangeApdu(int slot, byte[] apdu) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.psam.PSAMProvider");
            data.writeInt(slot);
            data.writeByteArray(apdu);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            // A null array written by the service arrives here as null, because Parcel encodes it
            // as length -1.
            return reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public byte[] getAtr(int slot) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.psam.PSAMProvider");
            data.writeInt(slot);
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
