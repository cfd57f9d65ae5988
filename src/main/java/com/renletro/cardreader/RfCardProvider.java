/*
 * Declares the RfCardProvider service calls: presence and readiness checks, byte-addressed block
 * reads and writes, block authentication with a key index, value decrement, indexed data writes,
 * raw command exchange, and fetching the UID and ATR. Each call can throw RemoteException.
 */
package com.renletro.cardreader;

import android.os.IInterface;
import android.os.RemoteException;

public interface RfCardProvider extends IInterface {
  boolean isCardPresent() throws RemoteException;

  byte[] readBlock(byte block) throws RemoteException;

  int writeBlock(byte block, byte[] blockData) throws RemoteException;

  int authenticate(byte block, int keyIndex) throws RemoteException;

  byte[] transceive(byte[] command) throws RemoteException;

  int writeData(int index, byte block, byte[] blockData) throws RemoteException;

  boolean isReady() throws RemoteException;

  int decrementValue(byte block, int value) throws RemoteException;

  byte[] getUid() throws RemoteException;

  byte[] getAtr() throws RemoteException;
}
