package com.renletro.cardreader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RFCardProxy implements RfCardProvider {

	private IBinder remote;
	
	RFCardProxy(IBinder binder) {
		remote = binder;
	}

	@Override
	public int authenticate(byte block, int keyType) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
	
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			data.writeByte(block);
			data.writeInt(keyType);
			remote.transact(5, data, reply, 0);
			reply.readException();
			
			return reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public int writeBlock(byte block, byte[] buffer) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
		
			try {
				data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
				data.writeByte(block);
				data.writeByteArray(buffer);
				remote.transact(8, data, reply, 0);
				reply.readException();
				
				return reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
	}
	
	@Override
	public int writeData(int max, byte block, byte[] buffer)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			data.writeInt(max);
			data.writeByte(block);
			data.writeByteArray(buffer);
			remote.transact(9, data, reply, 0);
			reply.readException();
			
			return reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public boolean isCardPresent() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			remote.transact(1, data, reply, 0);
			reply.readException();
			
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public byte[] readBlock(byte block) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
	
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			data.writeByte(block);
			remote.transact(7, data, reply, 0);
			reply.readException();
			
			return reply.createByteArray();
		} finally {
			reply.recycle();
			data.recycle();
		}
		
	}
	
	@Override
	public byte[] transceive(byte[] sendData) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			data.writeByteArray(sendData);
			remote.transact(3, data, reply, 0);
			reply.readException();
			
			return reply.createByteArray();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public IBinder asBinder() {
		return remote;
	}
	
	@Override
	public int decrementValue(byte block,  int value) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			data.writeByte(block);
			data.writeInt(value);
			remote.transact(6, data, reply, 0);
			reply.readException();
			
			return reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	

	@Override
	public boolean isReady() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			remote.transact(2, data, reply, 0);
			reply.readException();
			
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public byte[] getUid() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			remote.transact(4, data, reply, 0);
			reply.readException();
			
			return reply.createByteArray();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public byte[] getAtr() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
			remote.transact(10, data, reply, 0);
			reply.readException();
			
			return reply.createByteArray();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
