/*
 * Binder contract for the callbacks the dispenser service makes into the client. The client
 * registers a CallbackStub subclass and receives the calls in onTransact, while CallbackProxy is
 * how a holder of the remote binder sends them. Every proxy method is one-way, so the sender does
 * not wait and the stub writes no reply. Transaction codes count up from FIRST_CALL_TRANSACTION.
 * Each proxy method writes the token and its arguments in the order the matching case reads them.
 */
package com.dralaVan.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDralaVanCallback extends IInterface {

    void onCode(int i) throws RemoteException;

    void onData(int i, String text) throws RemoteException;

    void onEvent(int i, String text1, String text2) throws RemoteException;

    void onLog(String log) throws RemoteException;

    void onMessage(int i, String message) throws RemoteException;

    /**
     * The pair is carried as two ints, in the order current, total.
     */
    void onProgress(int i, int total) throws RemoteException;

    void onState(int i) throws RemoteException;

    void onText(String text) throws RemoteException;

    abstract class CallbackStub extends Binder implements IDralaVanCallback {

        /**
         * Each proxy call writes this token first and each case checks it. It must equal the
         * callback token the service uses, or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.renletro.smartcarddispenser.service.ISCDSDKServiceCallback";

        /**
         * FIRST_CALL_TRANSACTION is 1, so onEvent is 1 and onProgress is 8. These offsets, not the
         * order of the method declarations, fix the codes the service must use.
         */
        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onData = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onCode = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onState = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onText = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onLog = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * attachInterface registers this object under the token, so queryLocalInterface in
         * asInterface returns it for in-process callers and parceling is skipped.
         */
        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local stub is returned as itself, and any other binder is
         * wrapped in a CallbackProxy.
         */
        public static IDralaVanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDralaVanCallback) {
                return (IDralaVanCallback) iin;
            }
            return new CallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int i) throws RemoteException {
            switch (code) {
                // Replies with the token so the framework can identify the interface; no
                // enforceInterface check is made for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                // Reads an int and then two strings, the order in which CallbackProxy.onEvent
                // writes them.
                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int arg00 = data.readInt();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    this.onEvent(arg00, arg1, arg2);
                    return true;

                case TRANSACTION_onData:
                    // onData and onMessage share the int-then-string layout and differ only in
                    // their codes, 2 and 3.
                    data.enforceInterface(DESCRIPTOR);
                    int d0 = data.readInt();
                    String d1 = data.readString();
                    this.onData(d0, d1);
                    return true;

                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    int msgCode = data.readInt();
                    String msgText = data.readString();
                    this.onMessage(msgCode, msgText);
                    return true;

                case TRANSACTION_onCode:
                    data.enforceInterface(DESCRIPTOR);
                    int c = data.readInt();
                    this.onCode(c);
                    return true;

                case TRANSACTION_onState:
                    data.enforceInterface(DESCRIPTOR);
                    int s = data.readInt();
                    this.onState(s);
                    return true;

                case TRANSACTION_onText:
                    // Only a string, with no int before it, unlike onData and onMessage.
                    data.enforceInterface(DESCRIPTOR);
                    String t = data.readString();
                    this.onText(t);
                    return true;

                case TRANSACTION_onLog:
                    data.enforceInterface(DESCRIPTOR);
                    String l = data.readString();
                    this.onLog(l);
                    return true;

                case TRANSACTION_onProgress:
                    // current is read before total, matching the proxy; swapping them would invert
                    // the reported progress.
                    data.enforceInterface(DESCRIPTOR);
                    int current = data.readInt();
                    int total = data.readInt();
                    this.onProgress(current, total);
                    return true;

                default:
                    return super.onTransact(code, data, reply, i);
            }
        }

        /**
         * Used on the sending side to call a remote stub. Each method fills a pooled Parcel,
         * transacts one-way with no reply and recycles the Parcel in finally.
         */
        static final class CallbackProxy implements IDralaVanCallback {

            private IBinder mRemote;

            CallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onEvent(int val, String s1, String s2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // CallbackStub.DESCRIPTOR is private to the enclosing class but reachable
                    // here, because CallbackProxy is nested inside it.
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(val);
                    _data.writeString(s1);
                    _data.writeString(s2);
                    mRemote.transact(TRANSACTION_onEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onData(int val, String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(val);
                    _data.writeString(s);
                    mRemote.transact(TRANSACTION_onData, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(int val, String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(val);
                    _data.writeString(s);
                    mRemote.transact(TRANSACTION_onMessage, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCode(int val) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(val);
                    mRemote.transact(TRANSACTION_onCode, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onState(int val) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(val);
                    mRemote.transact(TRANSACTION_onState, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onText(String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeString(s);
                    mRemote.transact(TRANSACTION_onText, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLog(String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeString(s);
                    mRemote.transact(TRANSACTION_onLog, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(int current, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(CallbackStub.DESCRIPTOR);
                    _data.writeInt(current);
                    _data.writeInt(total);
                    mRemote.transact(TRANSACTION_onProgress, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
