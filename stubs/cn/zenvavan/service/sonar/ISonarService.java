package cn.zenvavan.service.sonar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the POS device service's sonar interface (the service can't be had here). Only an
 * in-process service is served: asInterface finds no remote proxy.
 */
public interface ISonarService extends IInterface {
    void setSonarCallback(ISonarCallback callback) throws RemoteException;

    void send(byte[] data) throws RemoteException;

    void init(int runtype) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void release() throws RemoteException;

    abstract class Stub extends Binder implements ISonarService {
        static final String DESCRIPTOR = "cn.zenvavan.service.sonar.ISonarService";

        public static ISonarService asInterface(IBinder binder) {
            // Where AIDL-generated code wraps a remote binder in a proxy, this returns null.
            return binder == null ? null : (ISonarService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
