/*
 * Scan service contract: startScan hands over a listener and a timeout, and getScanState returns
 * an int status. Both calls cross Binder.
 */
package com.renletro.scancode;

import android.os.IInterface;
import android.os.RemoteException;

public interface IScanCodeProvider extends IInterface {
    int getScanState() throws RemoteException;

    int startScan(IScanCodeListener listener, int timeout) throws RemoteException;
}
