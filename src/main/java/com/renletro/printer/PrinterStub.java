/*
 * Server-side base for the printer interface. A subclass supplies the PrinterService methods, and
 * onTransact unpacks each incoming Binder call, invokes the matching method, and writes a
 * no-exception header plus the int result. asInterface gives a client either the same-process
 * PrinterService that queryLocalInterface returns or a PrinterProxy over the binder. The
 * descriptor and transaction codes here form the contract PrinterProxy relies on, so both classes
 * must change together.
 */
package com.renletro.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PrinterStub extends Binder implements PrinterService {
    /**
     * The proxy writes this token first and every call case checks it with enforceInterface; it is
     * also the key passed to queryLocalInterface.
     */
    public static final String DESCRIPTOR = "com.start.smartpos.aidl.device.printer.PrinterProvider";
    /**
     * Codes must be unique, and must not collide with reserved Binder codes such as
     * INTERFACE_TRANSACTION. Values 1 to 8 lie in the user range that starts at
     * FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_getModel = 7;
    static final int TRANSACTION_getStatus = 1;
    static final int TRANSACTION_getVersion = 2;
    static final int TRANSACTION_printBarcode = 5;
    static final int TRANSACTION_printBitmap = 4;
    static final int TRANSACTION_printQrCode = 6;
    static final int TRANSACTION_printText = 3;
    static final int TRANSACTION_setDensity = 8;

    public static PrinterService asInterface(IBinder obj) {

        // A null binder yields null rather than a proxy, so callers must check the result.
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // If the local object found under this descriptor is not a PrinterService, or nothing
            // local is found, calls go through a PrinterProxy that marshals every argument.
            return iin != null && iin instanceof PrinterService ? (PrinterService) iin : new PrinterProxy(obj);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case TRANSACTION_getModel:
                // enforceInterface rejects a parcel whose leading token differs from DESCRIPTOR
                // before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                int model = getModel();
                // writeNoException must come before the result, matching the proxy's readException
                // followed by readInt.
                reply.writeNoException();
                reply.writeInt(model);
                return true;
            case TRANSACTION_setDensity:
                data.enforceInterface(DESCRIPTOR);
                int density = data.readInt();
                int setDensity = setDensity(density);
                reply.writeNoException();
                reply.writeInt(setDensity);
                return true;
            // Answers Binder's descriptor query directly; no token check is done because that
            // query carries no token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getStatus:
                data.enforceInterface(DESCRIPTOR);
                int status = getStatus();
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            case TRANSACTION_getVersion:
                data.enforceInterface(DESCRIPTOR);
                int version = getVersion();
                reply.writeNoException();
                reply.writeInt(version);
                return true;
            case TRANSACTION_printText:
                data.enforceInterface(DESCRIPTOR);
                PrintParams textParams = null;
                // Flag 0 means the proxy sent null params, so textParams stays null and no params
                // data is consumed. For example, printText(null, "A") reads 0 and then the string.
                if (data.readInt() != 0) {
                    textParams = (PrintParams) PrintParams.CREATOR.createFromParcel(data);
                }

                String text = data.readString();
                int printText = printText(textParams, text);
                reply.writeNoException();
                reply.writeInt(printText);
                return true;
            case TRANSACTION_printBitmap:
                data.enforceInterface(DESCRIPTOR);
                PrintParams bitmapParams = null;
                if (data.readInt() != 0) {
                    bitmapParams = (PrintParams) PrintParams.CREATOR.createFromParcel(data);
                }

                // The bitmap flag is read after the params, which matches the write order in
                // PrinterProxy.printBitmap.
                Bitmap bitmap = null;
                if (data.readInt() != 0) {
                    bitmap = Bitmap.CREATOR.createFromParcel(data);
                }

                int printBitmap = printBitmap(bitmapParams, bitmap);
                reply.writeNoException();
                reply.writeInt(printBitmap);
                return true;
            case TRANSACTION_printBarcode:
                data.enforceInterface(DESCRIPTOR);
                PrintParams barcodeParams = null;
                if (data.readInt() != 0) {
                    barcodeParams = (PrintParams) PrintParams.CREATOR.createFromParcel(data);
                }

                String barcode = data.readString();
                int printBarcode = printBarcode(barcodeParams, barcode);
                reply.writeNoException();
                reply.writeInt(printBarcode);
                return true;
            case TRANSACTION_printQrCode:
                data.enforceInterface(DESCRIPTOR);
                PrintParams qrCodeParams = null;
                if (data.readInt() != 0) {
                    qrCodeParams = (PrintParams) PrintParams.CREATOR.createFromParcel(data);
                }

                String qrCode = data.readString();
                int printQrCode = printQrCode(qrCodeParams, qrCode);
                reply.writeNoException();
                reply.writeInt(printQrCode);
                return true;
            default:
                // Unknown codes fall through to Binder.onTransact, which handles the remaining
                // reserved codes and otherwise returns false.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
