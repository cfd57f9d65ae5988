/*
 * Binder interface that sets an int parameter by type and reads a parameter back as a string.
 */
package com.renletro.devicemanager;

import android.os.IInterface;
import android.os.RemoteException;

public interface DeviceManagerProvider extends IInterface {

	int setParameter(int paramType, int value) throws RemoteException;
	
	String getParameter(int paramType) throws RemoteException;
}
