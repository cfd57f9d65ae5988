/*
 * Pin pad operations callable across Binder: configuration, key loading and writing, MAC and block
 * encryption, data processing and PIN entry. Most return an int or a byte array. loadKeys and
 * startPinEntry also take a listener object, which the stub receives as a binder so the
 * implementation can call back into the client.
 */
package com.renletro.pinpad;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinPadProvider extends IInterface {
    int applyKeyParams(PinPadKeyParams pinPadKeyParams) throws RemoteException;

    int configure(Bundle bundle) throws RemoteException;

    byte[] calculateMac(int keyType, int keyIdx, byte[] macData) throws RemoteException;

    byte[] encryptBlock(int kek, int dek, int blockSize, byte[] originalData) throws RemoteException;

    int getPinPadStatus() throws RemoteException;

    String getVersion() throws RemoteException;

    int loadKeys(int keyType, PinPadLoadKeyListener listener) throws RemoteException;

    byte[] processData(int keyIndex, byte[] originalData) throws RemoteException;

    byte[] readKeyData(int keyType, int mode) throws RemoteException;

    int setKeyLabel(int keyType, String label) throws RemoteException;

    int setMode(int mode) throws RemoteException;

    int setOptions(PinPadConfig pinPadConfig) throws RemoteException;

    int startPinEntry(String cardNum, int minPinLen, int maxPinLen, PinPadListener listener) throws RemoteException;

    int writeKey(int keyType, byte[] keyData) throws RemoteException;
}
