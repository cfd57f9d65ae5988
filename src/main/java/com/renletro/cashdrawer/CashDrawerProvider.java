/*
 * Binder interface with one remote call, openDrawer, which returns an int result.
 */
package com.renletro.cashdrawer;

import android.os.IInterface;
import android.os.RemoteException;

public interface CashDrawerProvider extends IInterface {
	
    public int openDrawer() throws RemoteException;
    
}
