/*
 * Binder interface whose nineteen methods EmvL2ProviderStub serves, one per transaction code from
 * 1 to 19; every call can fail with RemoteException.
 */
package com.renletro.emv;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface EmvL2Provider extends IInterface {
    void setEnabled(boolean enable) throws RemoteException;

    int setParam(String name, int value) throws RemoteException;

    int checkParam(String name) throws RemoteException;

    int validate(Bundle output) throws RemoteException;

    int getState() throws RemoteException;

    int getCount() throws RemoteException;

    String getName(int kernelType) throws RemoteException;

    long getTimestamp(int kernelType) throws RemoteException;

    Bundle getConfig() throws RemoteException;

    int updateConfig(Bundle input) throws RemoteException;

    int configure(Bundle config) throws RemoteException;

    /**
     * The stub writes this list with writeTypedList, so its elements must be Parcelable; the same
     * holds for listCapks.
     */
    List listAids() throws RemoteException;

    /**
     * The stub writes this list with writeStringList, so its elements must be Strings.
     */
    List listKeys(int kernelType) throws RemoteException;

    List listCapks() throws RemoteException;

    Bundle getParamBundle(String s) throws RemoteException;

    int processData(int kernelType, byte[] input) throws RemoteException;

    byte[] getBuffer(int kernelType) throws RemoteException;

    byte[] getBufferByName(String name) throws RemoteException;

    /**
     * output crosses as a binder and is rebuilt with EmvL2CallBackStub.asInterface.
     */
    int runWith(Bundle input, EmvL2CallBack output) throws RemoteException;
}
