/*
 * Callback that hands a port number and a received byte array across Binder.
 */
package com.renletro.serialport;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISerialPortListener extends IInterface {
    void onDataReceived(int port, byte[] received) throws RemoteException;
}
