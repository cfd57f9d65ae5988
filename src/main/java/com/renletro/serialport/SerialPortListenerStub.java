/*
 * Client-side base that receives serial data callbacks. onTransact reads the port and the byte
 * array and passes them to the subclass's onDataReceived. SerialPortProviderStub uses asInterface
 * to wrap the listener binder sent with registerListener.
 */
package com.renletro.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SerialPortListenerStub extends Binder implements ISerialPortListener {
    public static ISerialPortListener asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // Only an object registered locally under this exact token is returned as is. Any other
        // binder, including one from another process, is wrapped in a SerialPortListenerProxy.
        IInterface localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.serialport.SerialPortListener");
        return (localInterface == null || !(localInterface instanceof ISerialPortListener)) ? new SerialPortListenerProxy(binder) : (ISerialPortListener) localInterface;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            case 1:
                data.enforceInterface("com.start.smartpos.aidl.device.serialport.SerialPortListener");
                onDataReceived(data.readInt(), data.createByteArray());
                reply.writeNoException();
                break;
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.device.serialport.SerialPortListener");
                break;
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
        }
        return handled;
    }
}
