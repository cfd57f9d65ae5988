/*
 * Server-side dispatcher for PinPadProvider. onTransact maps codes 1 to 14 onto the fourteen
 * methods, reads the arguments from the Parcel, calls the subclass's implementation and writes the
 * result after the no-exception header. asInterface hands out either a local provider or a
 * PinPadProxy around a remote binder. Arguments are read inside the call expression, and Java
 * evaluates them left to right, so the Parcel is consumed in parameter order and a client must
 * write the arguments in that same order. Listener arguments arrive as strong binders and become
 * callable objects through the listener stubs' asInterface.
 */
package com.renletro.pinpad;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PinPadProviderStub extends Binder implements PinPadProvider {
    public static PinPadProvider asInterface(IBinder binder) {
        IInterface localInterface;
        if (binder == null) {
            return null;
        }
        // A local object implementing the interface is returned directly; if the query yields
        // nothing or another type, the binder is wrapped in PinPadProxy.
        return ((localInterface = binder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider")) == null || !(localInterface instanceof PinPadProvider)) ? new PinPadProxy(binder) : (PinPadProvider) localInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            return true;
        }
        switch (code) {
            case 1:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // A leading int of 0 stands for a null PinPadKeyParams; otherwise the creator
                // reads the object that follows.
                int applyKeyParamsResult = applyKeyParams(data.readInt() != 0 ? (PinPadKeyParams) PinPadKeyParams.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                reply.writeInt(applyKeyParamsResult);
                return true;
            case 2:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int setKeyLabelResult = setKeyLabel(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(setKeyLabelResult);
                return true;
            case 3:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int setModeResult = setMode(data.readInt());
                reply.writeNoException();
                reply.writeInt(setModeResult);
                return true;
            case 4:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int setOptionsResult = setOptions(data.readInt() != 0 ? (PinPadConfig) PinPadConfig.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                reply.writeInt(setOptionsResult);
                return true;
            case 5:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // If readStrongBinder yields null, asInterface passes a null listener; otherwise a
                // proxy is built so loadKeys can call back into the client.
                int loadKeysResult = loadKeys(data.readInt(), PinPadLoadKeyListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(loadKeysResult);
                return true;
            case 6:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // Read order example: a caller that writes keyType 1, keyIdx 2 and then the MAC
                // bytes gets calculateMac(1, 2, bytes); swapping the two ints on the writing side
                // swaps them here.
                byte[] mac = calculateMac(data.readInt(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                // writeByteArray also handles a null result, which the client reads back as null.
                reply.writeByteArray(mac);
                return true;
            case 7:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // Reads the card number string, the minimum length, the maximum length and then
                // the listener binder, matching startPinEntry's parameter order.
                int startPinEntryResult = startPinEntry(data.readString(), data.readInt(), data.readInt(), PinPadListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(startPinEntryResult);
                return true;
            case 8:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int pinPadStatus = getPinPadStatus();
                reply.writeNoException();
                reply.writeInt(pinPadStatus);
                return true;
            case 9:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] processed = processData(data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(processed);
                return true;
            case 10:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int writeKeyResult = writeKey(data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeInt(writeKeyResult);
                return true;
            case 11:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] keyData = readKeyData(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeByteArray(keyData);
                return true;
            case 12:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // The version is a String here, unlike the card-reader interface's int version, so
                // the reply carries it with writeString.
                String version = getVersion();
                reply.writeNoException();
                reply.writeString(version);
                return true;
            case 13:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] encrypted = encryptBlock(data.readInt(), data.readInt(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(encrypted);
                return true;
            case 14:
                data.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // configure uses the same 0/1 null flag as the parcelable arguments, with the
                // Bundle read through Bundle.CREATOR.
                int configureResult = configure(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                reply.writeInt(configureResult);
                return true;
            default:
                // Codes outside 1 to 14 go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
