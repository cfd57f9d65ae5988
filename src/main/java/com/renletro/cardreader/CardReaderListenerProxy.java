/*
 * Client-side half of the listener callback. It marshals onCardRead into a Parcel and sends it
 * through the wrapped IBinder to CardReaderListenerStub.
 */
package com.renletro.cardreader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CardReaderListenerProxy implements CardReaderListener {
  private IBinder remote;

  CardReaderListenerProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public void onCardRead(int resultCode, CardInfo cardInfo) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CardReaderListener");
      data.writeInt(resultCode);
      // A leading int flag tells the stub whether a CardInfo follows: 1 means the fields come next
      // and 0 means null, so a null card still makes a well-formed call.
      if(cardInfo != null) {
        data.writeInt(1);
        cardInfo.writeToParcel(data, 0);
      } else {
        data.writeInt(0);
      }

      this.remote.transact(1, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }

  }

  @Override
  public IBinder asBinder() {
    return this.remote;
  }
}
