/*
 * Callback through which the scan service delivers a ScanCodeData result over Binder.
 */
package com.renletro.scancode;

import android.os.IInterface;
import android.os.RemoteException;

public interface IScanCodeListener extends IInterface {
    void onScanned(ScanCodeData scanCodeData) throws RemoteException;
}
