/*
 * Mirrors EmvTransListenerProxy. Each case checks the token, reads the arguments in the order the
 * proxy wrote them, and calls the subclass. It writes writeNoException before any result, which
 * the proxy's readException depends on. Codes 1 to 5 map to verify, process, open, execute and
 * close in that order.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * EmvTransListener 的 Binder 服务端，按事务码分发到
 * verify、process、open、execute、close
 */

public abstract class EmvTransListenerStub extends Binder implements EmvTransListener {
    /**
     * Cast an IBinder object into an EmvTransListener, returning null if obj is null,
     * otherwise the local object or a proxy.
     */
    public static EmvTransListener asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        // A binder registered locally under this descriptor is returned as is, so in-process calls
        // skip parceling.
        IInterface iin = obj.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
        if (((iin != null) && (iin instanceof EmvTransListener))) {
            return ((EmvTransListener) iin);
        }
        return new EmvTransListenerProxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answered without enforceInterface so the framework can ask for the descriptor.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.start.smartpos.aidl.device.emv.EmvTransListener");
                return true;
            }
            case 1: {
                // enforceInterface throws SecurityException when the token the caller wrote
                // differs from this descriptor.
                data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
                String _arg0;
                _arg0 = data.readString();
                int _result = this.verify(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 2: {
                data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
                byte[] _arg0;
                // Either array may arrive as null. Both are handed to process, and the second is
                // not written back to the caller.
                _arg0 = data.createByteArray();
                byte[] _arg1;
                _arg1 = data.createByteArray();
                EmvTlvResult _result = this.process(_arg0, _arg1);
                reply.writeNoException();
                // Result flag 1 followed by the EmvTlvResult, or 0 for null, matching the proxy's
                // read.
                if ((_result != null)) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case 3: {
                data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
                int _arg0;
                _arg0 = data.readInt();
                int _result = this.open(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 4: {
                data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
                EmvAidParams _arg0;
                // A flag of 0 passes a null EmvAidParams to execute.
                if ((0 != data.readInt())) {
                    _arg0 = (EmvAidParams) EmvAidParams.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                int _result = this.execute(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 5: {
                data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvTransListener");
                int _arg0;
                _arg0 = data.readInt();
                // close has no result, so only the exception header is written.
                this.close(_arg0);
                reply.writeNoException();
                return true;
            }
        }
        // Any other code goes to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
