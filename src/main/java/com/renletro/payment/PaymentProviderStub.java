/*
 * Server-side base for the seven calls: a subclass implements call1 to call7, and onTransact turns
 * each incoming parcel into one of those calls. For codes 1 to 7 it checks the interface token,
 * reads the request string, calls the matching method, then writes a no-exception marker and the
 * result. asInterface gives callers a PaymentProvider for a binder, using the local object when
 * queryLocalInterface yields one and a PaymentProviderProxy otherwise.
 */
package com.renletro.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PaymentProviderStub extends Binder implements PaymentProvider {
    public static PaymentProvider asInterface(IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null)
            return null;

        IInterface iInterface = binder.queryLocalInterface("com.start.smartpos.aidl.payment.PaymentProvider");
        if (iInterface != null && iInterface instanceof PaymentProvider)
            return (PaymentProvider) iInterface;

        // Every call on the returned proxy is sent as a parcel transaction to this binder.
        return new PaymentProviderProxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the standard descriptor query with the same token the proxy writes.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.start.smartpos.aidl.payment.PaymentProvider");
                return true;
            case 1: {
                // enforceInterface throws a SecurityException when the caller's token differs, so
                // the request is never read.
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call1(arg0);
                // The marker must precede the result because the proxy calls readException before
                // readString.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 2: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call2(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 3: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call3(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 4: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call4(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 5: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call5(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 6: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call6(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 7: {
                data.enforceInterface("com.start.smartpos.aidl.payment.PaymentProvider");
                String arg0 = data.readString();
                String result = call7(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            default:
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
