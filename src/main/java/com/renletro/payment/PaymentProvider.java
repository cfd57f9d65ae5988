/*
 * Declares seven binder calls, each taking one request string and returning one string; the proxy
 * sends them as transaction codes 1 to 7, and the stub dispatches those codes back to them.
 */
package com.renletro.payment;

import android.os.IInterface;
import android.os.RemoteException;

public interface PaymentProvider extends IInterface {
    String call1(String request) throws RemoteException;

    String call2(String request) throws RemoteException;

    String call3(String request) throws RemoteException;

    String call4(String request) throws RemoteException;

    String call5(String request) throws RemoteException;

    String call6(String request) throws RemoteException;

    String call7(String request) throws RemoteException;

}
