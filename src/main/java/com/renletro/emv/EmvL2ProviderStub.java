/*
 * Server side of EmvL2Provider. onTransact checks the interface token, reads the arguments for the
 * given code in the order the caller wrote them, and calls the subclass's method. It then writes
 * writeNoException followed by any result. asInterface returns the local object when the binder
 * holds one under the same descriptor, and otherwise wraps the binder in EmvL2ProviderProxy. Codes
 * 1 to 19 each select one method; the cases appear out of numeric order, which does not affect
 * dispatch.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class EmvL2ProviderStub extends Binder implements EmvL2Provider {

	/**
	 * Cast an IBinder object into an AIDL interface,
	 * generating a proxy if needed.
	 */
	public static EmvL2Provider asInterface(IBinder obj) {
		// A null binder gives a null provider rather than a proxy.
		if (obj == null) return null;
		IInterface iin = obj.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
		if (iin != null && iin instanceof EmvL2Provider) {
			return (EmvL2Provider) iin;
		}
		return new EmvL2ProviderProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				return true;
			}
			case 4: {
				// The int argument is read before the byte array; createByteArray gives null when
				// the caller sent a null array.
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _arg0;
				_arg0 = data.readInt();
				byte[] _arg1;
				_arg1 = data.createByteArray();
				int _result = this.processData(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 5: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _arg0;
				_arg0 = data.readInt();
				// A null result is written as a -1 length, which the reader turns back into null.
				byte[] _result = this.getBuffer(_arg0);
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case 6: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				String _arg0;
				_arg0 = data.readString();
				byte[] _result = this.getBufferByName(_arg0);
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			case 3: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				Bundle _arg0;
				// The int flag tells whether a Bundle follows; 0 means runWith receives null.
				// Codes 1, 8 and 11 use the same scheme.
				if ((0 != data.readInt())) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				EmvL2CallBack _arg1;
				// The callback binder is read after the Bundle, matching the order in which the
				// caller writes them.
				_arg1 = EmvL2CallBackStub.asInterface(data.readStrongBinder());
				int _result = this.runWith(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 1: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				Bundle _arg0;
				if ((0 != data.readInt())) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				int _result = this.updateConfig(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 14: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _arg0;
				_arg0 = data.readInt();
				long _result = this.getTimestamp(_arg0);
				reply.writeNoException();
				// This is the only result sent as a long, so the reader must use readLong to stay
				// aligned.
				reply.writeLong(_result);
				return true;
			}
			case 19: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				// Booleans travel as ints: any nonzero value is true, so 2 also enables.
				boolean _arg0 = 0 != data.readInt();
				this.setEnabled(_arg0);
				// setEnabled returns nothing, so only the exception header is written.
				reply.writeNoException();
				return true;
			}
			case 8: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				Bundle _arg0;
				if ((0 != data.readInt())) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				int _result = this.configure(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 9: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				List _result = this.listAids();
				reply.writeNoException();
				// Each element must be Parcelable for writeTypedList. Only the elements' contents
				// are written, so the reader must know the element type and its CREATOR.
				reply.writeTypedList(_result);
				return true;
			}
			case 7: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _arg0;
				_arg0 = data.readInt();
				List _result = this.listKeys(_arg0);
				reply.writeNoException();
				// Elements are written as Strings, so listKeys must return a list of Strings.
				reply.writeStringList(_result);
				return true;
			}
			case 12: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				List _result = this.listCapks();
				reply.writeNoException();
				reply.writeTypedList(_result);
				return true;
			}
			case 17: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				String _arg0;
				_arg0 = data.readString();
				Bundle _result = this.getParamBundle(_arg0);
				reply.writeNoException();
				// Returned Bundles use the same flag, 1 followed by the Bundle or 0 for null; code
				// 2 does the same for getConfig.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case 16: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				// The String name is read before the int value, matching setParam's parameter
				// order.
				_arg1 = data.readInt();
				int _result = this.setParam(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 15: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				String _arg0;
				_arg0 = data.readString();
				int _result = this.checkParam(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 11: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				Bundle _arg0;
				if ((0 != data.readInt())) {
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				int _result = this.validate(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 10: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				// Codes 10 and 13 take no arguments after the token.
				int _result = this.getState();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 13: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _result = this.getCount();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case 18: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				int _arg0;
				_arg0 = data.readInt();
				String _result = this.getName(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case 2: {
				data.enforceInterface("com.start.smartpos.aidl.device.emv.EmvL2Provider");
				Bundle _result = this.getConfig();
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
		}
		// Unknown codes go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
