/*
 * Service-side proxy for a client's serial port listener. onDataReceived sends the port and the
 * received bytes under code 1 and blocks until the client's stub has handled them.
 */
package com.renletro.serialport;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class SerialPortListenerProxy implements ISerialPortListener {
    private IBinder remote;

    SerialPortListenerProxy(IBinder binder) {
        this.remote = binder;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public void onDataReceived(int port, byte[] received) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortListener");
            data.writeInt(port);
            // A null array is written as length -1 and arrives as null at the stub's
            // createByteArray.
            data.writeByteArray(received);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
