/*
 * Declares the printer operations that PrinterProxy marshals over Binder and PrinterStub
 * dispatches. Every method returns an int and throws RemoteException when the remote call fails.
 */
package com.renletro.printer;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterService extends IInterface {
    int getStatus() throws RemoteException;

    int getVersion() throws RemoteException;

    int getModel() throws RemoteException;

    int setDensity(int density) throws RemoteException;

    int printBarcode(PrintParams params, String data) throws RemoteException;

    int printQrCode(PrintParams params, String data) throws RemoteException;

    int printText(PrintParams params, String text) throws RemoteException;

    int printBitmap(PrintParams params, Bitmap bitmap) throws RemoteException;
}
