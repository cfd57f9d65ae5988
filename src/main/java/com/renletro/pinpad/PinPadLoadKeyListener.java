/*
 * Binder callback interface that receives one list argument, lstKeyInfo.
 */
package com.renletro.pinpad;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PinPadLoadKeyListener extends IInterface {
    void onKeysLoaded(List lstKeyInfo) throws RemoteException;
}
