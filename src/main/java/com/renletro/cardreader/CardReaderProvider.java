/*
 * Declares the reader service calls: start a read with a timeout, a card type and a result
 * listener, and query the status.
 */
package com.renletro.cardreader;

import android.os.IInterface;
import android.os.RemoteException;

public interface CardReaderProvider extends IInterface {
  int startReading(int timeout, byte cardType, CardReaderListener cardReaderListener) throws RemoteException;

  int getStatus() throws RemoteException;
}
