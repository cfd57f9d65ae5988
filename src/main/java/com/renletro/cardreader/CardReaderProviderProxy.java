/*
 * Client-side proxy that turns each CardReaderProvider call into a synchronous Binder transaction:
 * code 1 for startReading and code 2 for getStatus. Flags 0 make transact block until the service
 * replies.
 */
package com.renletro.cardreader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CardReaderProviderProxy implements com.renletro.cardreader.CardReaderProvider {
  private IBinder remote;

  CardReaderProviderProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public int getStatus() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      this.remote.transact(2, data, reply, 0);
      // readException must come before the result is read, because the stub writes the exception
      // header first. If the service threw, the exception is rethrown here and the int is never
      // read.
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }

    return result;
  }

  @Override
  public int startReading(int timeout, byte cardType, CardReaderListener listener) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    int result;
    try {
      data.writeInterfaceToken("com.start.smartpos.aidl.device.cardreader.CardReaderProvider");
      data.writeInt(timeout);
      data.writeByte(cardType);
      IBinder listenerBinder;
      if(listener != null) {
        listenerBinder = listener.asBinder();
      } else {
        listenerBinder = null;
      }

      // Only the listener's binder crosses the process boundary, and the service rebuilds a
      // callable listener from it. A null listener travels as a null binder.
      data.writeStrongBinder(listenerBinder);
      this.remote.transact(1, data, reply, 0);
      reply.readException();
      result = reply.readInt();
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
}
