/*
 * Client-side proxy for the serial port service. Each method writes the interface token, then its
 * arguments in a fixed order, calls transact with its own code, and decodes the reply after
 * readException rethrows any exception the service reported. The codes do not follow declaration
 * order (open 1, write 2, registerListener 3, close 4, isOpened 5, isReadable 6, getAvailable 7,
 * flush 8, configure 9, read 10), so any change must be mirrored in SerialPortProviderStub's
 * switch. Parcels are recycled in finally, so a failed transact does not leak them.
 */
package com.renletro.serialport;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class SerialPortProviderProxy implements ISerialPortProvider {
    /**
     * The service's binder, set once at construction; every transaction goes through it and
     * asBinder returns it.
     */
    private IBinder remote;

    SerialPortProviderProxy(IBinder binder) {
        this.remote = binder;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public int open(int port, int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            data.writeInt(mode);
            // Port is written before mode, and the stub reads two ints in that same order, so
            // swapping these lines would silently swap the arguments.
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int close(int port) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            // close uses code 4, not 2, because on the stub side code 2 is write.
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isOpened(int port) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            // The stub encodes the boolean as 1 or 0, and any nonzero value is taken as true here.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int write(int port, byte[] bytes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            // writeByteArray prefixes the length, so the stub's createByteArray rebuilds the same
            // bytes. A null array travels as length -1 and reaches the service as null.
            data.writeByteArray(bytes);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int registerListener(int port, int mode, ISerialPortListener listener, int flags) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            data.writeInt(mode);
            // The listener's binder, not the object, is sent. The service side wraps it in a
            // SerialPortListenerProxy and calls onDataReceived back through it. A null listener
            // goes as a null binder and arrives as null.
            data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            data.writeInt(flags);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public byte[] read(int port, int length) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            data.writeInt(length);
            // read uses the last code, 10. If the service wrote null, createByteArray returns null
            // to the caller.
            this.remote.transact(10, data, reply, 0);
            reply.readException();
            return reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isReadable(int port) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            // Same 1/0 boolean decoding as isOpened, under code 6.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int getAvailable(int port) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            this.remote.transact(7, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int flush(int port) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            // Like close and configure, the int result is passed back to the caller unchanged.
            this.remote.transact(8, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int configure(int port, int baudRate, byte dataBits, byte parity, byte stopBits) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
            data.writeInt(port);
            data.writeInt(baudRate);
            // The three line settings go as single bytes after two ints, and the stub reads them
            // with readByte in the same order. Changing a type on one side only would misalign
            // every later field.
            data.writeByte(dataBits);
            data.writeByte(parity);
            data.writeByte(stopBits);
            this.remote.transact(9, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
