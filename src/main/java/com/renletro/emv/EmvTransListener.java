/*
 * Remote callbacks for an EMV transaction. Every call crosses a binder and may throw
 * RemoteException, and process answers with a code plus TLV bytes.
 */
package com.renletro.emv;

import android.os.IInterface;
import android.os.RemoteException;

public interface EmvTransListener extends IInterface {

	int open(int index) throws RemoteException;

	void close(int index) throws RemoteException;

	int execute(EmvAidParams param) throws RemoteException;

	EmvTlvResult process(byte[] index, byte[] pin) throws RemoteException;

	int verify(String apdu) throws RemoteException;
}
