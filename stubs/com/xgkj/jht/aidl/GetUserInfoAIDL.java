package com.xgkj.jht.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Stand-in for another app's AIDL interface (its user-info service, which can't be had here).
 * Only an in-process service is served: asInterface finds no remote proxy.
 */
public interface GetUserInfoAIDL extends IInterface {
    Map<String, String> getUserInfo() throws RemoteException;

    /**
     * Unlike generated AIDL stubs, no constructor calls attachInterface; a subclass must attach
     * itself.
     */
    abstract class Stub extends Binder implements GetUserInfoAIDL {
        static final String DESCRIPTOR = "com.xgkj.jht.aidl.GetUserInfoAIDL";

        public static GetUserInfoAIDL asInterface(IBinder binder) {
            return binder == null ? null : (GetUserInfoAIDL) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
