/*
 * Client-side Binder proxy for a remote pin pad service. Each call packs its arguments into a
 * pooled Parcel after a fixed interface token, sends it synchronously to the wrapped IBinder under
 * a literal transaction code, and then reads back either a remote exception or the result. The
 * methods share only the remote binder and keep no other state between calls. Each code and
 * argument order must match what the service's dispatcher reads, because Parcel fields carry no
 * names and a mismatch makes the service decode the wrong fields.
 */
package com.renletro.pinpad;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PinPadProxy implements PinPadProvider {
    /**
     * Set only by the constructor. Every method transacts on it, and asBinder returns it unchanged
     * so the proxy can be passed into other Binder calls.
     */
    private IBinder remote;

    PinPadProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int applyKeyParams(PinPadKeyParams keyParams) throws RemoteException {
        // Both parcels come from the system pool and are recycled in the finally block, so they
        // are released even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            // The token must be written first, because the receiving side checks it with
            // enforceInterface before it reads any argument.
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            // A nullable Parcelable is sent as a presence flag: 1 followed by its contents, or 0
            // alone. For a null keyParams the parcel holds only the token and 0, so the service
            // knows not to rebuild an object.
            if (keyParams != null) {
                data.writeInt(1);
                keyParams.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            // Flag 0 makes this a blocking two-way call that returns only after the service has
            // filled reply.
            this.remote.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote into the reply. It must come before
            // readInt, because the exception header sits ahead of the result.
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int setKeyLabel(int keyType, String label) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyType);
            // writeString accepts null, and the service reads it back as null.
            data.writeString(label);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int setMode(int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(mode);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int setOptions(PinPadConfig config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            // Same presence-flag encoding as applyKeyParams, applied to the config object.
            if (config != null) {
                data.writeInt(1);
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            this.remote.transact(4, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int loadKeys(int keyType, PinPadLoadKeyListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyType);
            // Only the listener's binder crosses the process boundary, which gives the service a
            // handle to call back into this process. A null listener is sent as a null binder
            // rather than being rejected here.
            data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int writeKey(int keyType, byte[] keyData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyType);
            // A null keyData is written as length -1 and arrives as null, which the service can
            // tell apart from an empty array of length 0.
            data.writeByteArray(keyData);
            // Codes do not follow declaration order: writeKey uses 10, getPinPadStatus uses 8 and
            // calculateMac uses 6. Each literal must stay paired with its method when methods are
            // moved or added.
            this.remote.transact(10, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public byte[] readKeyData(int keyType, int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        byte[] res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyType);
            data.writeInt(mode);
            this.remote.transact(11, data, reply, 0);
            reply.readException();
            // createByteArray allocates a fresh array from the reply, and returns null if the
            // service wrote a null array.
            res = reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public String getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        String res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            this.remote.transact(12, data, reply, 0);
            reply.readException();
            // Returns null when the service wrote a null string.
            res = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int getPinPadStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            this.remote.transact(8, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int startPinEntry(String cardNum, int minPinLen, int maxPinLen, PinPadListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            // Arguments are written in the order cardNum, minPinLen, maxPinLen, listener. The
            // service must read them in exactly this order.
            data.writeString(cardNum);
            data.writeInt(minPinLen);
            data.writeInt(maxPinLen);
            data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            this.remote.transact(7, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public byte[] calculateMac(int keyType, int keyIdx, byte[] macData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        byte[] res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyType);
            data.writeInt(keyIdx);
            // keyType and keyIdx go ahead of the data as two plain ints. A null macData follows
            // the same -1 length rule as writeKey.
            data.writeByteArray(macData);
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            res = reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public byte[] processData(int keyIndex, byte[] originalData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        byte[] res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            data.writeInt(keyIndex);
            data.writeByteArray(originalData);
            this.remote.transact(9, data, reply, 0);
            reply.readException();
            res = reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public byte[] encryptBlock(int kek, int dek, int blockSize, byte[] originalData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        byte[] res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            // kek, dek and blockSize are sent as three ints ahead of the data array. No range
            // check happens on this side, so any limits are applied by the service.
            data.writeInt(kek);
            data.writeInt(dek);
            data.writeInt(blockSize);
            data.writeByteArray(originalData);
            this.remote.transact(13, data, reply, 0);
            reply.readException();
            res = reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int configure(Bundle config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            if (config != null) {
                data.writeInt(1);
                // The Bundle uses the same flag-then-contents encoding; writeToParcel with flags 0
                // writes its entries after the 1.
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            this.remote.transact(14, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }
}
