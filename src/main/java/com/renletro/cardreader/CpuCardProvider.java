/*
 * Declares the CpuCardProvider service calls: card presence and readiness checks, powering a slot,
 * block reads and writes by index and offset, raw command exchange and fetching the ATR. Each call
 * can throw RemoteException.
 */
package com.renletro.cardreader;

import android.os.IInterface;
import android.os.RemoteException;

public interface CpuCardProvider extends IInterface {
  boolean isCardPresent() throws RemoteException;

  boolean powerOn(int slot) throws RemoteException;

  byte[] readBlock(int index, long offset, long length) throws RemoteException;

  int writeBlock(int index, long offset, byte[] blockData) throws RemoteException;

  byte[] transceive(byte[] command) throws RemoteException;

  boolean isReady() throws RemoteException;

  int updateBlock(int index, byte[] blockData) throws RemoteException;

  byte[] getAtr() throws RemoteException;
}
