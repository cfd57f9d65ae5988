package cn.zenvavan.service.sonar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the POS device service's sonar callback interface (the service can't be had here). */
public interface ISonarCallback extends IInterface {
    void onReceive(byte[] data) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one attaches no descriptor and has no onTransact, so
     * calls from another process never reach onReceive.
     */
    abstract class Stub extends Binder implements ISonarCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
