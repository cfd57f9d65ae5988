/*
 * Client side of EmvTransListener. Each call obtains a data Parcel and a reply Parcel, writes the
 * interface token and arguments, and sends a synchronous transaction to the remote binder. It then
 * rethrows any exception the remote side reported, reads the result, and recycles both parcels in
 * finally. The transaction codes are verify 1, process 2, open 3, execute 4 and close 5, matching
 * EmvTransListenerStub.
 */
package com.renletro.emv;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class EmvTransListenerProxy implements EmvTransListener {
    /**
     * The binder every call goes through, also returned by asBinder.
     */
    private IBinder remote;

    EmvTransListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public int open(int type) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvTransListener");
            _data.writeInt(type);
            // Flags 0 makes this a two-way call that blocks until the reply arrives.
            remote.transact(3, _data, _reply, 0);
            // Must come before reading the result, because the reply starts with the exception
            // header that the stub writes.
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            // Recycling happens after the result is read, and also when transact or readException
            // throws.
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public int execute(EmvAidParams info) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvTransListener");
            // The flag lets the stub tell a null info apart from a written one.
            if ((info != null)) {
                _data.writeInt(1);
                info.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public int verify(String cmd) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvTransListener");
            _data.writeString(cmd);
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public EmvTlvResult process(byte[] input, byte[] output) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        EmvTlvResult _result;
        try {
            _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvTransListener");
            _data.writeByteArray(input);
            // The output array is sent to the stub just like input, and nothing is copied back
            // into it; results arrive only in the returned EmvTlvResult.
            _data.writeByteArray(output);
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
            // A 0 flag means the remote method returned null.
            if ((0 != _reply.readInt())) {
                _result = (EmvTlvResult) EmvTlvResult.CREATOR.createFromParcel(_reply);
            } else {
                _result = null;
            }
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void close(int state) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvTransListener");
            _data.writeInt(state);
            remote.transact(5, _data, _reply, 0);
            // close returns no value, but the call still waits for the reply and rethrows remote
            // exceptions.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
