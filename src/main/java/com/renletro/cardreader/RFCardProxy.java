/*
 * Client-side proxy that forwards each RfCardProvider call as a synchronous Binder transaction on
 * the wrapped IBinder; RfCardProviderStub.asInterface returns it for a binder from another
 * process. Every method obtains two Parcels, writes the interface token and arguments, and
 * transacts with its code. It then rethrows a remote exception through readException, reads the
 * reply, and recycles both Parcels in finally. Codes 1 to 10 map in turn to isCardPresent,
 * isReady, transceive, getAtr, authenticate, decrementValue, readBlock, writeBlock, writeData and
 * getUid, and they must match the stub's switch.
 */
package com.renletro.cardreader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RFCardProxy implements RfCardProvider {
  private IBinder remote;

  RFCardProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public boolean isCardPresent() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    boolean result;
    try {
      // The token written here is checked by enforceInterface in the stub, and a different string
      // makes the stub reject the call.
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      remote.transact(1, data, reply, 0);
      reply.readException();
      // Booleans come back as int 1 or 0, and any nonzero value reads as true.
      result = reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public byte[] readBlock(byte block) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    byte[] result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // The block number travels as a single signed byte, so numbers above 127 appear as negative
      // values. For example, 200 is sent as -56, and the stub receives the same bit pattern.
      data.writeByte(block);
      remote.transact(7, data, reply, 0);
      reply.readException();
      // createByteArray yields null if the service replied with a null array.
      result = reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public int writeBlock(byte block, byte[] blockData) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      data.writeByte(block);
      data.writeByteArray(blockData);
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
  public int authenticate(byte block, int keyIndex) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      data.writeByte(block);
      // keyIndex follows the block byte. The stub reads the byte and then the int, so reordering
      // these writes would misread both values.
      data.writeInt(keyIndex);
      remote.transact(5, data, reply, 0);
      reply.readException();
      result = reply.readInt();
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
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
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
  public int writeData(int index, byte block, byte[] blockData) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // writeData sends an int index before the block byte and the data, and the stub's case 9
      // reads them back in the same order.
      data.writeInt(index);
      data.writeByte(block);
      data.writeByteArray(blockData);
      remote.transact(9, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public boolean isReady() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    boolean result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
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
  public int decrementValue(byte block, int value) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      data.writeByte(block);
      // decrementValue shares authenticate's layout of a byte then an int but uses code 6, so the
      // code alone tells the stub which call this is.
      data.writeInt(value);
      remote.transact(6, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public byte[] getUid() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    byte[] result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // getUid sends only the token; code 10 is the highest code the stub handles.
      remote.transact(10, data, reply, 0);
      reply.readException();
      result = reply.createByteArray();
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
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      remote.transact(4, data, reply, 0);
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
    return remote;
  }
}
