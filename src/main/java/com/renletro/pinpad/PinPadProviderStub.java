package com.renletro.pinpad;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of PinPadProvider, dispatching codes 1 to 14 to the abstract methods.
 */
public abstract class PinPadProviderStub extends Binder implements PinPadProvider {
    public static PinPadProvider asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface;
        if (iBinder == null) {
            return null;
        }
        return ((iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider")) == null || !(iInterfaceQueryLocalInterface instanceof PinPadProvider)) ? new PinPadProxy(iBinder) : (PinPadProvider) iInterfaceQueryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // interface transaction: reply with the descriptor
        if (i == 1598968902) {
            parcel2.writeString("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
            return true;
        }
        switch (i) {
            case 1:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // Parcelable arguments are preceded by a presence flag; 0 gives null to the
                // implementation.
                int iApplyKeyParams = applyKeyParams(parcel.readInt() != 0 ? (PinPadKeyParams) PinPadKeyParams.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
                parcel2.writeInt(iApplyKeyParams);
                return true;
            case 2:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int keyLabel = setKeyLabel(parcel.readInt(), parcel.readString());
                parcel2.writeNoException();
                parcel2.writeInt(keyLabel);
                return true;
            case 3:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int mode = setMode(parcel.readInt());
                parcel2.writeNoException();
                parcel2.writeInt(mode);
                return true;
            case 4:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int options = setOptions(parcel.readInt() != 0 ? (PinPadConfig) PinPadConfig.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
                parcel2.writeInt(options);
                return true;
            case 5:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // The listener binder is wrapped with asInterface, so a null binder gives a null
                // listener and a caller in the same process gets its own object back.
                int iLoadKeys = loadKeys(parcel.readInt(), PinPadLoadKeyListenerStub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                parcel2.writeInt(iLoadKeys);
                return true;
            case 6:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // Arguments are read in the order the client wrote them: two ints, then the byte
                // array.
                byte[] bArrCalculateMac = calculateMac(parcel.readInt(), parcel.readInt(), parcel.createByteArray());
                parcel2.writeNoException();
                // A null byte array result is written as length -1 and is read back as null.
                parcel2.writeByteArray(bArrCalculateMac);
                return true;
            case 7:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // The string comes first, then the two ints and the listener binder; changing this
                // order breaks any existing client.
                int iStartPinEntry = startPinEntry(parcel.readString(), parcel.readInt(), parcel.readInt(), PinPadListenerStub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                parcel2.writeInt(iStartPinEntry);
                return true;
            case 8:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int pinPadStatus = getPinPadStatus();
                parcel2.writeNoException();
                parcel2.writeInt(pinPadStatus);
                return true;
            case 9:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] bArrProcessData = processData(parcel.readInt(), parcel.createByteArray());
                parcel2.writeNoException();
                parcel2.writeByteArray(bArrProcessData);
                return true;
            case 10:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                int iWriteKey = writeKey(parcel.readInt(), parcel.createByteArray());
                parcel2.writeNoException();
                parcel2.writeInt(iWriteKey);
                return true;
            case 11:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] bArrReadKeyData = readKeyData(parcel.readInt(), parcel.readInt());
                parcel2.writeNoException();
                parcel2.writeByteArray(bArrReadKeyData);
                return true;
            case 12:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                String version = getVersion();
                parcel2.writeNoException();
                parcel2.writeString(version);
                return true;
            case 13:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                byte[] bArrEncryptBlock = encryptBlock(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.createByteArray());
                parcel2.writeNoException();
                parcel2.writeByteArray(bArrEncryptBlock);
                return true;
            case 14:
                parcel.enforceInterface("com.start.smartpos.aidl.device.pinpad.PinPadProvider");
                // Bundle arguments use the same 0 or 1 presence flag as the other parcelable
                // arguments.
                int iConfigure = configure(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
                parcel2.writeInt(iConfigure);
                return true;
            default:
                // Unknown codes are passed to Binder, which returns false.
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
