/*
 * Binder contract for a remote card-dispenser service. The interface lists its calls,
 * DispenserServiceStub decodes incoming transactions on the service side, and
 * DispenserServiceProxy encodes calls on the client side. Both ends must share the interface token
 * and the numeric transaction codes. Each proxy method writes its arguments in exactly the order
 * the matching onTransact case reads them. Only getStatusCode and onText wait for a reply; every
 * other proxy method sends FLAG_ONEWAY and returns at once, so outcomes can only come back through
 * an IDralaVanCallback the caller passes in.
 */
package com.dralaVan.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDispenserService extends IInterface {

    /**
     * Callback registration calls take an IDralaVanCallback that the stub rebuilds from a strong
     * binder; a null callback travels as a null binder and arrives as null.
     */
    void addCallback(IDralaVanCallback cb) throws RemoteException;

    void attachCallback(IDralaVanCallback cb) throws RemoteException;

    void bindCallback(String type, IDralaVanCallback cb) throws RemoteException;

    void detachCallback(IDralaVanCallback cb) throws RemoteException;

    /**
     * One of the two synchronous calls; the int comes back in the reply parcel.
     */
    int getStatusCode() throws RemoteException;

    /**
     * The proxy names the three strings jsonStr, path and cfg; they are sent in that order,
     * between mode and cb.
     */
    void dispenseCard(int mode, String data1, String data2, String data3, IDralaVanCallback cb) throws RemoteException;

    /**
     * Synchronous; the returned String is read from the reply only after any exception from the
     * service has been rethrown.
     */
    String onText(String deviceId) throws RemoteException;

    void registerCallbackWithParams(IDralaVanCallback cb, String data1, String data2) throws RemoteException;

    void removeCallback(IDralaVanCallback cb) throws RemoteException;

    void reset() throws RemoteException;

    void setCallbackFlags(IDralaVanCallback cb, int flags) throws RemoteException;

    void subscribe(int type, IDralaVanCallback cb) throws RemoteException;

    void unbindCallback(String type, IDralaVanCallback cb) throws RemoteException;

    void unsubscribe(int type, IDralaVanCallback cb) throws RemoteException;

    /**
     * Four strings and then a callback, sent one-way like dispenseCard.
     */
    void executeTask(String task, String extra1, String extra2, String data, IDralaVanCallback cb) throws RemoteException;

    /**
     * Service-side base: a subclass supplies the method bodies, and onTransact unpacks each
     * incoming parcel and calls them on the binder thread that received it.
     */
    abstract class DispenserServiceStub extends Binder implements IDispenserService {

        /**
         * Every proxy call writes this token first, and every case checks it with
         * enforceInterface, which throws SecurityException on a mismatch. It must therefore equal
         * the token the remote service expects.
         */
        private static final String DESCRIPTOR = "com.renletro.smartcarddispenser.service.ISCDSDKService";

        /**
         * Codes run from 1 to 15 with no gaps and do not follow declaration order. They must match
         * the remote service's numbering; changing one silently routes calls to a different method
         * there.
         */
        private static final int TRANSACTION_addCallback = 3;
        /**
         * attachCallback and detachCallback hold the two highest codes, 15 and 14.
         */
        private static final int TRANSACTION_attachCallback = 15;
        private static final int TRANSACTION_bindCallback = 4;
        private static final int TRANSACTION_detachCallback = 14;
        private static final int TRANSACTION_getStatusCode = 6;
        private static final int TRANSACTION_dispenseCard = 12;
        private static final int TRANSACTION_onText = 7;
        private static final int TRANSACTION_registerCallbackWithParams = 10;
        private static final int TRANSACTION_removeCallback = 9;
        private static final int TRANSACTION_reset = 8;
        private static final int TRANSACTION_setCallbackFlags = 5;
        private static final int TRANSACTION_subscribe = 1;
        private static final int TRANSACTION_unbindCallback = 11;
        private static final int TRANSACTION_unsubscribe = 2;
        private static final int TRANSACTION_executeTask = 13;

        /**
         * Returns null for a null binder, and returns the local object when queryLocalInterface
         * finds one that implements this interface, so in-process calls skip parceling. Any other
         * binder is wrapped in a DispenserServiceProxy.
         */
        public static IDispenserService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDispenserService) {
                return (IDispenserService) iin;
            }
            return new DispenserServiceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking the token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg1 = data.readInt();
                    // asInterface turns a null binder into a null callback, so implementations
                    // receive null when the caller passed none.
                    IDralaVanCallback arg2 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.subscribe(arg1, arg2);
                    return true;
                }

                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg1 = data.readInt();
                    IDralaVanCallback arg2 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.unsubscribe(arg1, arg2);
                    return true;
                }

                case TRANSACTION_addCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.addCallback(arg0);
                    return true;
                }

                case TRANSACTION_bindCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    IDralaVanCallback arg1 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.bindCallback(arg0, arg1);
                    return true;
                }

                case TRANSACTION_setCallbackFlags: {
                    // The callback is read before the int, matching setCallbackFlags in the proxy,
                    // which writes cb and then the flags.
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    int arg1 = data.readInt();
                    this.setCallbackFlags(arg0, arg1);
                    return true;
                }

                case TRANSACTION_getStatusCode: {
                    // writeNoException has to come before the int, because the proxy calls
                    // readException before readInt; without it the status would be read as an
                    // exception header.
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getStatusCode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_onText: {
                    // Synchronous like getStatusCode: the string result follows the no-exception
                    // marker in reply.
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String _result = this.onText(arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_reset: {
                    // Only the token is checked; reset takes no arguments.
                    data.enforceInterface(DESCRIPTOR);
                    this.reset();
                    return true;
                }

                case TRANSACTION_removeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.removeCallback(arg0);
                    return true;
                }

                case TRANSACTION_registerCallbackWithParams: {
                    // The binder comes first and the two strings follow, the reverse of the
                    // string-then-binder layout of bindCallback and unbindCallback.
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    this.registerCallbackWithParams(arg0, arg1, arg2);
                    return true;
                }

                case TRANSACTION_unbindCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    IDralaVanCallback arg1 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.unbindCallback(arg0, arg1);
                    return true;
                }

                // Reads an int, three strings and a binder; swapping any two reads would shift
                // every later field and mix up the strings.
                case TRANSACTION_dispenseCard: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    String arg3 = data.readString();
                    IDralaVanCallback arg4 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.dispenseCard(arg0, arg1, arg2, arg3, arg4);
                    return true;
                }

                // Same layout as dispenseCard, but with four strings and no leading int.
                case TRANSACTION_executeTask: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    String arg3 = data.readString();
                    IDralaVanCallback arg4 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.executeTask(arg0, arg1, arg2, arg3, arg4);
                    return true;
                }

                case TRANSACTION_detachCallback: {
                    // detachCallback and attachCallback carry only the callback binder under
                    // separate codes.
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.detachCallback(arg0);
                    return true;
                }

                case TRANSACTION_attachCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDralaVanCallback arg0 = IDralaVanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.attachCallback(arg0);
                    return true;
                }

                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's
                    // standard codes and otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that turns each call into a transact on mRemote. Every method
         * takes a pooled Parcel and recycles it in finally, so the Parcel is returned even when
         * transact throws.
         */
        static final class DispenserServiceProxy implements IDispenserService {

            private IBinder mRemote;

            DispenserServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this object, so passing the proxy on
                // hands over the original reference.
                return mRemote;
            }

            @Override
            public void subscribe(int val, IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(val);
                    // asBinder on the callback sends its binder; a null callback is written as a
                    // null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_subscribe, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(int val, IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(val);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unsubscribe, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addCallback(IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_addCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void bindCallback(String s, IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(s);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_bindCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setCallbackFlags(IDralaVanCallback cb, int i) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeInt(i);
                    mRemote.transact(TRANSACTION_setCallbackFlags, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int getStatusCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getStatusCode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String onText(final String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    mRemote.transact(TRANSACTION_onText, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_reset, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeCallback(IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unbindCallback(String s, IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(s);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unbindCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerCallbackWithParams(IDralaVanCallback cb, String s1, String s2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(s1);
                    _data.writeString(s2);
                    mRemote.transact(TRANSACTION_registerCallbackWithParams, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void dispenseCard(int i, String jsonStr, String path, String cfg, IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(i);
                    _data.writeString(jsonStr);
                    _data.writeString(path);
                    _data.writeString(cfg);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_dispenseCard, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void executeTask(String task, String extra1, String extra2, String data, IDralaVanCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(task);
                    _data.writeString(extra1);
                    _data.writeString(extra2);
                    _data.writeString(data);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_executeTask, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void detachCallback(IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_detachCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void attachCallback(IDralaVanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_attachCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
