/*
 * Client-side proxy that turns every CpuCardProvider call into a synchronous Binder transaction on
 * the wrapped IBinder. Each method obtains two Parcels, writes the interface token and its
 * arguments, and transacts with a fixed code. It then rethrows any remote exception through
 * readException, reads the result, and recycles both Parcels in finally. The codes are 1
 * isCardPresent, 2 isReady, 3 transceive, 4 getAtr, 5 powerOn, 6 readBlock, 7 writeBlock and 8
 * updateBlock, and they must match CpuCardProviderStub.
 */
package com.renletro.cardreader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CpuCardProviderProxy implements CpuCardProvider {
  private IBinder remote;

  CpuCardProviderProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public int writeBlock(int index, long offset, byte[] blockData) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      data.writeInt(index);
      data.writeLong(offset);
      // writeByteArray writes the length and then the bytes. A null array is written as length -1,
      // which createByteArray on the stub side turns back into null.
      data.writeByteArray(blockData);
      this.remote.transact(7, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      // Recycling in finally returns both Parcels to the pool even when transact or readException
      // throws; neither may be used after recycle.
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public int updateBlock(int index, byte[] blockData) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      data.writeInt(index);
      data.writeByteArray(blockData);
      // updateBlock differs from writeBlock only in carrying no offset: just the index and the
      // data, under code 8.
      remote.transact(8, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public boolean isCardPresent() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    boolean result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      remote.transact(1, data, reply, 0);
      reply.readException();
      // The stub encodes booleans as int 1 or 0, so any nonzero value counts as true.
      result = reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public boolean powerOn(int slot) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    boolean result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      data.writeInt(slot);
      remote.transact(5, data, reply, 0);
      reply.readException();
      result = reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public byte[] readBlock(int index, long offset, long length) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    byte[] result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      data.writeInt(index);
      // offset and length go as 64-bit longs after the int index, which is the order in which the
      // stub reads them back.
      data.writeLong(offset);
      data.writeLong(length);
      remote.transact(6, data, reply, 0);
      reply.readException();
      // createByteArray returns null when the service replied with a null array, so the result can
      // be null.
      result = reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public byte[] transceive(byte[] command) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    byte[] result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      data.writeByteArray(command);
      remote.transact(3, data, reply, 0);
      reply.readException();
      result = reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public IBinder asBinder() {
    return this.remote;
  }

  @Override
  public boolean isReady() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    boolean result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      remote.transact(2, data, reply, 0);
      reply.readException();
      result = reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public byte[] getAtr() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    byte[] result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      remote.transact(4, data, reply, 0);
      reply.readException();
      result = reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }
}
