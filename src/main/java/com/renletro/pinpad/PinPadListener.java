/*
 * Binder callback interface that reports received PinPadData and integer status changes to a
 * listener.
 */
package com.renletro.pinpad;

import android.os.IInterface;
import android.os.RemoteException;

public interface PinPadListener extends IInterface {
    void onDataReceived(PinPadData data) throws RemoteException;

    void onStatusChanged(int status) throws RemoteException;
}
