/*
 * Declares the four slot-addressed card operations that PsamProviderProxy sends over Binder and
 * PsamProviderStub dispatches to an implementation.
 */
package com.renletro.psam;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPsamProvider extends IInterface {
    byte[] exchangeApdu(int slot, byte[] apdu) throws RemoteException;

    byte[] getAtr(int slot) throws RemoteException;

    boolean powerOff(int slot) throws RemoteException;

    boolean powerOn(int slot) throws RemoteException;
}
