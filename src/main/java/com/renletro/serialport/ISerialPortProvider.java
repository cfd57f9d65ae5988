/*
 * Serial port service contract in which every operation is addressed by an int port number:
 * lifecycle, line settings, byte transfer, status queries and a listener for pushed data. Int
 * results are defined by the service implementation, not by this interface.
 */
package com.renletro.serialport;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISerialPortProvider extends IInterface {
    int close(int port) throws RemoteException;

    int configure(int port, int baudRate, byte dataBits, byte parity, byte stopBits) throws RemoteException;

    int flush(int port) throws RemoteException;

    int getAvailable(int port) throws RemoteException;

    boolean isOpened(int port) throws RemoteException;

    boolean isReadable(int port) throws RemoteException;

    int open(int port, int mode) throws RemoteException;

    byte[] read(int port, int length) throws RemoteException;

    int registerListener(int port, int mode, ISerialPortListener listener, int flags) throws RemoteException;

    int write(int port, byte[] bytes) throws RemoteException;
}
