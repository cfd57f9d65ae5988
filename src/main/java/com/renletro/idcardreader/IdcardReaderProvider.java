/*
 * Binder interface for the card reader: each call returns an int or a Bundle and throws
 * RemoteException when the remote call fails.
 */
package com.renletro.idcardreader;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IdcardReaderProvider extends IInterface {
    int getStatus() throws RemoteException;

    Bundle queryCard(String query) throws RemoteException;

    int getVersion() throws RemoteException;

    Bundle getCardInfo() throws RemoteException;

    Bundle getReaderInfo() throws RemoteException;

    Bundle getExtraInfo() throws RemoteException;
}
