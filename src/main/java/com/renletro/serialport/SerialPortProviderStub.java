/*
 * Service-side base for the serial port service. For each known code, onTransact checks the
 * interface token, reads arguments in the order the proxy wrote them, calls the matching abstract
 * method, and writes a no-exception header followed by the result. Booleans go out as 1 or 0 and
 * byte arrays with their length prefix. asInterface returns a local implementation when one is
 * registered for this token, otherwise a SerialPortProviderProxy, and null for a null binder.
 */
package com.renletro.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SerialPortProviderStub extends Binder implements ISerialPortProvider {
    public static ISerialPortProvider asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
        return (localInterface == null || !(localInterface instanceof ISerialPortProvider)) ? new SerialPortProviderProxy(binder) : (ISerialPortProvider) localInterface;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                // enforceInterface makes a call carrying a different token fail before any
                // argument is read or the implementation runs.
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                // Arguments are evaluated left to right, so the first readInt is the port and the
                // second the mode, matching the proxy.
                int open = open(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(open);
                break;
            case 2:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                int write = write(data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeInt(write);
                break;
            case 3:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                // Reads port, mode, listener binder and flags in the proxy's order. asInterface
                // turns the client's binder into a SerialPortListenerProxy so the implementation
                // can push data back to the client.
                int registerListener = registerListener(data.readInt(), data.readInt(), SerialPortListenerStub.asInterface(data.readStrongBinder()), data.readInt());
                reply.writeNoException();
                reply.writeInt(registerListener);
                break;
            case 4:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                int close = close(data.readInt());
                reply.writeNoException();
                reply.writeInt(close);
                break;
            case 5:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                boolean isOpened = isOpened(data.readInt());
                reply.writeNoException();
                // Encodes the boolean as 1 or 0 for the proxy, which reads any nonzero value as
                // true.
                reply.writeInt(isOpened ? 1 : 0);
                break;
            case 6:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                boolean isReadable = isReadable(data.readInt());
                reply.writeNoException();
                reply.writeInt(isReadable ? 1 : 0);
                break;
            case 7:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                int available = getAvailable(data.readInt());
                reply.writeNoException();
                reply.writeInt(available);
                break;
            case 8:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                int flush = flush(data.readInt());
                reply.writeNoException();
                reply.writeInt(flush);
                break;
            case 9:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                // Two ints then three bytes, mirroring configure in the proxy: port and baud rate,
                // then data bits, parity and stop bits as one byte each.
                int configure = configure(data.readInt(), data.readInt(), data.readByte(), data.readByte(), data.readByte());
                reply.writeNoException();
                reply.writeInt(configure);
                break;
            case 10:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                byte[] read = read(data.readInt(), data.readInt());
                reply.writeNoException();
                // A null result is written as length -1, and the proxy receives null.
                reply.writeByteArray(read);
                break;
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.device.serialport.SerialPortProvider");
                break;
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
