/*
 * Server-side dispatcher for RfCardProvider. onTransact maps codes 1 to 10 to the interface
 * methods, checks the interface token, reads the arguments in the order RFCardProxy wrote them and
 * calls the subclass. It then replies with a no-exception header followed by the result.
 * asInterface returns the in-process object when queryLocalInterface finds one and an RFCardProxy
 * otherwise.
 */
package com.renletro.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RfCardProviderStub extends Binder implements RfCardProvider {
  public static RfCardProvider asInterface(IBinder ibinder) {
    if(ibinder == null) {
      return null;
    } else {
      IInterface iInterface = ibinder.queryLocalInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // The instanceof test makes a local interface of another type registered under the same
      // descriptor fall back to a proxy instead of a bad cast.
      return iInterface != null && iInterface instanceof RfCardProvider?(RfCardProvider)iInterface:new RFCardProxy(ibinder);
    }
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch(code) {
    case 1:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      boolean cardPresent = this.isCardPresent();
      // writeNoException must precede the result, because the proxy calls readException before
      // reading any value.
      reply.writeNoException();
      reply.writeInt(cardPresent?1:0);
      return true;
    case 2:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      boolean ready = this.isReady();
      reply.writeNoException();
      reply.writeInt(ready?1:0);
      return true;
    case 3:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      byte[] response = this.transceive(data.createByteArray());
      reply.writeNoException();
      reply.writeByteArray(response);
      return true;
    case 4:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      byte[] b = this.getAtr();
      reply.writeNoException();
      reply.writeByteArray(b);
      return true;
    case 5:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // Arguments are evaluated left to right, so the byte is read before the int, matching the
      // write order in RFCardProxy.authenticate. The same holds for cases 6 and 9.
      int authResult = this.authenticate(data.readByte(), data.readInt());
      reply.writeNoException();
      reply.writeInt(authResult);
      return true;
    case 6:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      int decrementResult = this.decrementValue(data.readByte(), data.readInt());
      reply.writeNoException();
      reply.writeInt(decrementResult);
      return true;
    case 7:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      byte[] block = this.readBlock(data.readByte());
      reply.writeNoException();
      reply.writeByteArray(block);
      return true;
    case 8:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      int writeResult = this.writeBlock(data.readByte(), data.createByteArray());
      reply.writeNoException();
      reply.writeInt(writeResult);
      return true;
    case 9:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      // Reads the int index, the byte block and then the array; a null array sent by the proxy
      // arrives here as null.
      int writeDataResult = this.writeData(data.readInt(), data.readByte(), data.createByteArray());
      reply.writeNoException();
      reply.writeInt(writeDataResult);
      return true;
    case 10:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      byte[] uid = this.getUid();
      reply.writeNoException();
      reply.writeByteArray(uid);
      return true;
    case INTERFACE_TRANSACTION:
      reply.writeString("com.start.smartpos.aidl.device.cardreader.RFCardProvider");
      return true;
    default:
      // Codes outside 1 to 10 and INTERFACE_TRANSACTION go to Binder.onTransact, which returns
      // false for codes it does not know.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
