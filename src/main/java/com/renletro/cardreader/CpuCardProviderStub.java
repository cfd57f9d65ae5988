/*
 * Server-side dispatcher for CpuCardProvider. onTransact matches the transaction code, checks the
 * interface token and reads the arguments in the order the proxy wrote them. It then calls the
 * subclass implementation and writes a no-exception header followed by the result. asInterface
 * hands back the local object when the binder is in-process and a CpuCardProviderProxy otherwise.
 */
package com.renletro.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CpuCardProviderStub extends Binder implements CpuCardProvider {
  public static CpuCardProvider asInterface(IBinder ibinder) {
    if(ibinder == null) {
      return null;
    } else {
      IInterface iInterface = ibinder.queryLocalInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      return iInterface != null && iInterface instanceof CpuCardProvider?(CpuCardProvider)iInterface:new CpuCardProviderProxy(ibinder);
    }
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch(code) {
    case 1:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      boolean cardPresent = this.isCardPresent();
      reply.writeNoException();
      // Booleans are sent as int 1 or 0, which the proxy maps back with a nonzero test.
      reply.writeInt(cardPresent?1:0);
      return true;
    case 2:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      boolean ready = this.isReady();
      reply.writeNoException();
      reply.writeInt(ready?1:0);
      return true;
    case 3:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      byte[] response = this.transceive(data.createByteArray());
      reply.writeNoException();
      reply.writeByteArray(response);
      return true;
    case 4:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      byte[] atr = this.getAtr();
      reply.writeNoException();
      reply.writeByteArray(atr);
      return true;
    case 5:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      boolean poweredOn = this.powerOn(data.readInt());
      reply.writeNoException();
      reply.writeInt(poweredOn?1:0);
      return true;
    case 6:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      // Java evaluates arguments left to right, so the int and the two longs are read in the order
      // the proxy wrote index, offset and length. For example, readBlock(2, 16, 8) arrives as
      // exactly those three values.
      byte[] block = this.readBlock(data.readInt(), data.readLong(), data.readLong());
      reply.writeNoException();
      reply.writeByteArray(block);
      return true;
    case 7:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      int writeResult = this.writeBlock(data.readInt(), data.readLong(), data.createByteArray());
      reply.writeNoException();
      reply.writeInt(writeResult);
      return true;
    case 8:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      int updateResult = this.updateBlock(data.readInt(), data.createByteArray());
      reply.writeNoException();
      reply.writeInt(updateResult);
      return true;
    // INTERFACE_TRANSACTION is the framework's descriptor query. The stub answers with its
    // descriptor string so a caller can ask which interface this binder implements.
    case INTERFACE_TRANSACTION:
      reply.writeString("com.start.smartpos.aidl.device.cardreader.CpuCardProvider");
      return true;
    // Unknown codes fall through to Binder.onTransact, which handles the other framework codes and
    // returns false for the rest.
    default:
      return super.onTransact(code, data, reply, flags);
    }
  }
}
