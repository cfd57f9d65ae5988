/*
 * Server-side half of the listener callback: it unpacks Binder transactions into onCardRead calls
 * on a subclass. asInterface picks either a direct local reference or a CardReaderListenerProxy.
 */
package com.renletro.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CardReaderListenerStub extends Binder implements CardReaderListener {
  public static CardReaderListener asInterface(IBinder ibinder) {
    if(ibinder == null) {
      return null;
    } else {
      // queryLocalInterface returns an object only when the binder lives in this process, which
      // lets calls skip Parcel marshalling; otherwise the binder is wrapped in a proxy.
      IInterface iInterface = ibinder.queryLocalInterface("com.start.smartpos.aidl.device.cardreader.CardReaderListener");
      return iInterface != null && iInterface instanceof CardReaderListener?(CardReaderListener)iInterface:new CardReaderListenerProxy(ibinder);
    }
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch(code) {
    case 1:
      data.enforceInterface("com.start.smartpos.aidl.device.cardreader.CardReaderListener");
      int resultCode = data.readInt();
      CardInfo cardInfo;
      // Mirrors the proxy's flag: any nonzero int means CardInfo fields follow, and 0 yields a
      // null cardInfo.
      if(data.readInt() != 0) {
        cardInfo = CardInfo.CREATOR.createFromParcel(data);
      } else {
        cardInfo = null;
      }

      this.onCardRead(resultCode, cardInfo);
      reply.writeNoException();
      return true;
    case INTERFACE_TRANSACTION:
      reply.writeString("com.start.smartpos.aidl.device.cardreader.CardReaderListener");
      return true;
    default:
      return super.onTransact(code, data, reply, flags);
    }
  }
}
