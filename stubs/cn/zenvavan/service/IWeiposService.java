package cn.zenvavan.service;

import android.os.IBinder;
import android.os.RemoteException;

/** Stand-in for the POS device service's root interface (the service can't be had here). */
public interface IWeiposService {
    /** The binder of the named sub-service, or null where the device lacks it. */
    IBinder getService(String name) throws RemoteException;
}
