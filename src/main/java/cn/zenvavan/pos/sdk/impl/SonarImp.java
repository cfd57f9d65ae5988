/*
 * Bridges the Sonar SDK interface to a remote sonar service, which it fetches by name from the
 * parent WeiposImpl's service registry. Each public call first runs checkSelf, which rebinds when
 * the proxy is missing or its binder has died. It then forwards the call to the service and prints
 * any RemoteException instead of throwing it. Received data arrives on a binder thread in
 * ISonarCallbackImpl and is posted to a main-looper Handler. The listener then gets it through
 * handleMessage on the main thread.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.sonar.ISonarCallback;
import cn.zenvavan.service.sonar.ISonarService;

final class SonarImp implements
      Sonar, Handler.Callback {
    /**
     * Sonar 服务名
     */
    final static String SERVICE_NAME = "service_sonar";

    /**
     * Null until init finds the binder; checkSelf sets it to null when the binder is dead so that
     * init can replace it.
     */
    private ISonarService mISonarService;

    /**
     * Built on the main looper only after a successful lookup; while it is null, data from the
     * service is dropped.
     */
    private Handler mHandler = null;

    private ISonarCallbackImpl mISonarCallbackImpl = new ISonarCallbackImpl();

    private Sonar.OnReceiveListener mOnReceiveListener;

    private WeiposImpl parent = null;

    /**
     * Binds at once when the registry is reachable; otherwise the proxy stays null and checkSelf
     * retries on the first call.
     */
    protected SonarImp() throws DeviceStatusException {
        parent = (WeiposImpl) WeiposImpl.as();
        if (parent.checkWeiposService()) {
            init();
        }
    }

    /**
     * On success it also makes a fresh Handler with this as its callback. A null binder or a
     * RemoteException is reported through parent.sendInitErr and leaves the proxy as it was.
     */
    private void init() {
        IWeiposService weiposService = parent.getWeiposService();

        try {
            IBinder ibinder = weiposService.getService(SERVICE_NAME);
            if (ibinder != null) {
                mISonarService = ISonarService.Stub.asInterface(ibinder);
                mHandler = null;
                mHandler = new Handler(Looper.getMainLooper(), this);
            } else {
                // Reports the missing capability through the parent, with Sonar filled into the
                // message format.
                parent.sendInitErr(String.format("\u4e0d\u652f\u6301 %s\u80fd\u529b\uff01", "Sonar"));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }

    /**
     * Runs before every forwarded call. If checkWeiposService is false, nothing is rebound and the
     * cached proxy, possibly null, is used as it is.
     */
    private void checkSelf() {
        if (parent.checkWeiposService()) {
            // 内部初始化的服务为空
            if (mISonarService == null) {
                init();
                if(mISonarService == null) {
                    parent.logCanNotFoundSubService(getClass().getName());
                }
                return;
            } else {
                // 检查Binder是否失效
                IBinder binder = mISonarService.asBinder();
                // pingBinder asks the remote side to answer; if either check fails, the proxy is
                // dropped and rebound.
                if (!binder.isBinderAlive() || !binder.pingBinder()) {
                    mISonarService = null;
                    init();
                      if(mISonarService == null) {
                          parent.logCanNotFoundSubService(getClass().getName());
                      }
                    return;
                }
            }
        }
    }

    @Override
    public void setOnReceiveListener(Sonar.OnReceiveListener receivelistener) {
        this.mOnReceiveListener = receivelistener;
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.setSonarCallback(this.mISonarCallbackImpl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(byte[] data) {
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.send(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(int runtype) {
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.init(runtype);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause() {
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void resume() {
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.resume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        checkSelf();
        if (mISonarService != null) {
            try {
                mISonarService.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (mOnReceiveListener != null) {
            mOnReceiveListener.onReceive((byte[]) message.obj);
        }
        return false;
    }

    /**
     * The service calls this on a binder thread. It posts message what 0 with the data, so the
     * listener is never called off the main thread.
     */
    class ISonarCallbackImpl extends ISonarCallback.Stub {
        @Override
        public void onReceive(byte[] data) throws RemoteException {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(0);
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void destory() {
        mHandler = null;
        mISonarCallbackImpl = null;
        mISonarService = null;
        mOnReceiveListener = null;
        parent = null;
    }
}
