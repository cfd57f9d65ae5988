/*
 * Client-side proxy that forwards each PrinterService call across Binder to a remote printer
 * service. Every method writes PrinterStub's descriptor and marshals its arguments in the order
 * PrinterStub.onTransact reads them. It then makes a blocking transact with the matching
 * PrinterStub transaction code and rethrows any remote exception before it reads the int result.
 * Because the constants are shared with the stub, both sides stay on the same codes; the only
 * state is the wrapped binder.
 */
package com.renletro.printer;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PrinterProxy implements PrinterService {
    /**
     * Set once by the constructor, which PrinterStub.asInterface calls when queryLocalInterface
     * yields no local PrinterService.
     */
    private IBinder remote;

    PrinterProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int getStatus() throws RemoteException {
        // Both parcels are taken from the pool and recycled in finally, including when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            this.remote.transact(PrinterStub.TRANSACTION_getStatus, data, reply, 0);
            // Consumes the header that the stub writes with writeNoException. Without this step,
            // readInt would return that header instead of the status.
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            this.remote.transact(PrinterStub.TRANSACTION_getVersion, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int getModel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            this.remote.transact(PrinterStub.TRANSACTION_getModel, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int setDensity(int density) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            // The density value is passed through unchecked, so any range rule is enforced by the
            // service.
            data.writeInt(density);
            this.remote.transact(PrinterStub.TRANSACTION_setDensity, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int printBitmap(PrintParams params, Bitmap bitmap) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            // params and bitmap each get their own presence flag. PrinterStub reads flag, params,
            // flag, bitmap in that order, so a null params still writes its 0 before the bitmap
            // flag. Example: null params with a non-null bitmap gives token, 0, 1, then the bitmap
            // data.
            if (params != null) {
                data.writeInt(1);
                params.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            if (bitmap != null) {
                data.writeInt(1);
                bitmap.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            this.remote.transact(PrinterStub.TRANSACTION_printBitmap, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int printBarcode(PrintParams printParams, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            if (printParams != null) {
                data.writeInt(1);
                printParams.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            // text follows the optional params. A null string is sent as null and readString
            // yields null on the stub side.
            data.writeString(text);
            this.remote.transact(PrinterStub.TRANSACTION_printBarcode, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int printQrCode(PrintParams printParams, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            if (printParams != null) {
                data.writeInt(1);
                printParams.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            data.writeString(text);
            // Same layout as printBarcode; only the transaction code tells the stub which method
            // to call.
            this.remote.transact(PrinterStub.TRANSACTION_printQrCode, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }

    @Override
    public int printText(PrintParams printParams, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int res;
        try {
            data.writeInterfaceToken(PrinterStub.DESCRIPTOR);
            if (printParams != null) {
                data.writeInt(1);
                printParams.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            data.writeString(text);
            // Example payload for printText(p, "A"): token, 1, p's fields, "A". The stub then
            // replies with a no-exception header and the int.
            this.remote.transact(PrinterStub.TRANSACTION_printText, data, reply, 0);
            reply.readException();
            res = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }

        return res;
    }
}
