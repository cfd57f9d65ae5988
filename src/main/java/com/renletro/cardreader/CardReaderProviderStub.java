/*
 * Dispatches incoming CardReaderProvider transactions to startReading and getStatus on a subclass,
 * writing a no-exception header and then the int result. asInterface returns a local instance or a
 * CardReaderProviderProxy.
 */
package com.renletro.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CardReaderProviderStub extends Binder implements CardReaderProvider {
  public static CardReaderProvider asInterface(IBinder ibinder) {
    if(ibinder == null) {
      return null;
    } else {
      IInterface iInterface = ibinder.queryLocalInterface("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      return iInterface != null && iInterface instanceof CardReaderProvider?(CardReaderProvider)iInterface:new CardReaderProviderProxy(ibinder);
    }
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch(code) {
    case 1:
      // enforceInterface checks the token the proxy wrote with writeInterfaceToken, so a caller
      // using a different descriptor is rejected before any argument is read.
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      int timeout = data.readInt();
      byte cardType = data.readByte();
      // The listener binder is turned back into a CardReaderListener, so results delivered through
      // it reach the caller's CardReaderListenerStub, or a proxy to it.
      CardReaderListener listener = CardReaderListenerStub.asInterface(data.readStrongBinder());
      int result = this.startReading(timeout, cardType, listener);
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    case 2:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      int status = this.getStatus();
      reply.writeNoException();
      reply.writeInt(status);
      return true;
    case INTERFACE_TRANSACTION:
      reply.writeString("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      return true;
    default:
      return super.onTransact(code, data, reply, flags);
    }
  }
}
