package com.renletro.pinpad;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the PIN pad service; the method order here does not set the transaction
 * codes, which are fixed in the stub.
 */
public interface PinPadProvider extends IInterface {
    int applyKeyParams(PinPadKeyParams pinPadKeyParams) throws RemoteException;

    int configure(Bundle bundle) throws RemoteException;

    byte[] calculateMac(int i, int i2, byte[] bArr) throws RemoteException;

    byte[] encryptBlock(int i, int i2, int i3, byte[] bArr) throws RemoteException;

    int getPinPadStatus() throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * The listener is sent as a binder and called back with the loaded keys.
     */
    int loadKeys(int i, PinPadLoadKeyListener pinPadLoadKeyListener) throws RemoteException;

    byte[] processData(int i, byte[] bArr) throws RemoteException;

    byte[] readKeyData(int i, int i2) throws RemoteException;

    int setKeyLabel(int i, String str) throws RemoteException;

    int setMode(int i) throws RemoteException;

    int setOptions(PinPadConfig pinPadConfig) throws RemoteException;

    /**
     * The listener receives status changes and data while PIN entry runs.
     */
    int startPinEntry(String str, int i, int i2, PinPadListener pinPadListener) throws RemoteException;

    int writeKey(int i, byte[] bArr) throws RemoteException;
}
