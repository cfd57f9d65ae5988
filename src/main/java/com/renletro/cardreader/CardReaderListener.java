/*
 * Declares the callback through which a card-read result code and an optional CardInfo come back
 * over Binder.
 */
package com.renletro.cardreader;

import android.os.IInterface;
import android.os.RemoteException;

public interface CardReaderListener extends IInterface {
  void onCardRead(int resultCode, CardInfo cardInfo) throws RemoteException;
}
