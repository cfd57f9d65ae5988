/*
 * Replies are read by three routes: readInt and readBundle read and recycle the reply for the
 * common return types, and methods that return arrays, lists, longs or strings read it inline
 * inside try/finally. call always frees the request, so no method touches its data parcel after
 * sending. Codes run from 1 to 19 in declaration order. Renumbering or reordering writes here
 * without the same change in the stub sends arguments to the wrong method or misreads them.
 */
package com.renletro.emv;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of EmvL2Provider; each method writes the token and its arguments in the order
 * EmvL2ProviderStub reads them and sends them under the code that the stub binds to that method.
 */
class EmvL2ProviderProxy implements EmvL2Provider {
	private IBinder remote;

	EmvL2ProviderProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public int updateConfig(Bundle input) throws RemoteException {
		// updateConfig, configure and validate all send a single optional Bundle and read back an
		// int.
		return readInt(call(1, bundle(token(), input)));
	}

	@Override
	public Bundle getConfig() throws RemoteException {
		return readBundle(call(2, token()));
	}

	@Override
	public int runWith(Bundle input, EmvL2CallBack output) throws RemoteException {
		// The Bundle goes before the binder, the order the stub reads them, and a null callback
		// crosses as a null binder.
		Parcel _data = bundle(token(), input);
		// The callback crosses as a binder, so the service can call back into this process.
		_data.writeStrongBinder(output != null ? output.asBinder() : null);
		return readInt(call(3, _data));
	}

	@Override
	public int processData(int kernelType, byte[] input) throws RemoteException {
		Parcel _data = token();
		_data.writeInt(kernelType);
		// A null input goes as a -1 length.
		_data.writeByteArray(input);
		return readInt(call(4, _data));
	}

	@Override
	public byte[] getBuffer(int kernelType) throws RemoteException {
		Parcel _data = token();
		_data.writeInt(kernelType);
		Parcel _reply = call(5, _data);
		try {
			// A -1 length in the reply yields null rather than an empty array.
			return _reply.createByteArray();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public byte[] getBufferByName(String name) throws RemoteException {
		Parcel _data = token();
		_data.writeString(name);
		Parcel _reply = call(6, _data);
		try {
			return _reply.createByteArray();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public List listKeys(int kernelType) throws RemoteException {
		Parcel _data = token();
		_data.writeInt(kernelType);
		Parcel _reply = call(7, _data);
		try {
			// The stub writes this list as strings.
			return _reply.createStringArrayList();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int configure(Bundle config) throws RemoteException {
		return readInt(call(8, bundle(token(), config)));
	}

	@Override
	public List listAids() throws RemoteException {
		Parcel _reply = call(9, token());
		try {
			// Each element is unparcelled by EmvAidParams.CREATOR, so its read order must stay in
			// step with writeToParcel.
			return _reply.createTypedArrayList(EmvAidParams.CREATOR);
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int getState() throws RemoteException {
		return readInt(call(10, token()));
	}

	@Override
	public int validate(Bundle output) throws RemoteException {
		return readInt(call(11, bundle(token(), output)));
	}

	@Override
	public List listCapks() throws RemoteException {
		Parcel _reply = call(12, token());
		try {
			// The CAPKs come back as a list of Bundles, each read by Bundle.CREATOR.
			return _reply.createTypedArrayList(Bundle.CREATOR);
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int getCount() throws RemoteException {
		return readInt(call(13, token()));
	}

	@Override
	public long getTimestamp(int kernelType) throws RemoteException {
		Parcel _data = token();
		_data.writeInt(kernelType);
		Parcel _reply = call(14, _data);
		try {
			// The stub writes a long here.
			return _reply.readLong();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int checkParam(String name) throws RemoteException {
		Parcel _data = token();
		_data.writeString(name);
		return readInt(call(15, _data));
	}

	@Override
	public int setParam(String name, int value) throws RemoteException {
		Parcel _data = token();
		_data.writeString(name);
		_data.writeInt(value);
		return readInt(call(16, _data));
	}

	@Override
	public Bundle getParamBundle(String s) throws RemoteException {
		Parcel _data = token();
		_data.writeString(s);
		return readBundle(call(17, _data));
	}

	@Override
	public String getName(int kernelType) throws RemoteException {
		Parcel _data = token();
		_data.writeInt(kernelType);
		Parcel _reply = call(18, _data);
		try {
			return _reply.readString();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public void setEnabled(boolean enable) throws RemoteException {
		Parcel _data = token();
		// Booleans cross as an int, 1 for true and 0 for false.
		_data.writeInt(enable ? 1 : 0);
		// The reply carries no value, so it is recycled as soon as call has checked it for an
		// exception.
		call(19, _data).recycle();
	}

	private static Parcel token() {
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken("com.start.smartpos.aidl.device.emv.EmvL2Provider");
		return _data;
	}

	/** Appends a 1 and the Bundle, or 0 for a null Bundle, as the stub expects. */
	private static Parcel bundle(Parcel _data, Bundle input) {
		if (input != null) {
			_data.writeInt(1);
			input.writeToParcel(_data, 0);
		} else {
			_data.writeInt(0);
		}
		return _data;
	}

	/**
	 * Sends _data under code and returns the reply past its exception header; the caller reads the
	 * result and recycles the reply. A remote exception is rethrown and both parcels go back.
	 */
	private Parcel call(int code, Parcel _data) throws RemoteException {
		Parcel _reply = Parcel.obtain();
		try {
			remote.transact(code, _data, _reply, 0);
			_reply.readException();
			return _reply;
		} catch (RuntimeException | RemoteException e) {
			_reply.recycle();
			throw e;
		} finally {
			// The request is always spent: it is freed whether the transaction succeeds or throws.
			_data.recycle();
		}
	}

	private static int readInt(Parcel _reply) {
		try {
			return _reply.readInt();
		} finally {
			_reply.recycle();
		}
	}

	private static Bundle readBundle(Parcel _reply) {
		try {
			// A 0 flag means the remote side sent no Bundle, so null is returned without reading
			// further.
			return 0 != _reply.readInt() ? Bundle.CREATOR.createFromParcel(_reply) : null;
		} finally {
			_reply.recycle();
		}
	}
}
