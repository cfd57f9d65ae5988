/*
 * Holds one shared agent that binds to a user-info service in another package and can later launch
 * that package's UI. init must run first: it binds the service, and the connection callback then
 * stores the remote interface and reports code 100 to the listener. getUerInfo reads user info
 * through that interface. setInfo must be called before start, which copies four of the stored
 * values into the launch intent. exit unbinds the same connection that init bound.
 */
package com.welsara.jyb;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.welsara.jyb.interfaces.InitListener;
import com.xgkj.jht.aidl.GetUserInfoAIDL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JYBAgent {
 
    //请求服务相应的aidl接口
    private GetUserInfoAIDL mGetUserInfoAIDL ;
    private Context mContext;
    private HashMap<String, String> mHashMap;
    private InitListener mInitListener;
    /**
     * Created eagerly when the class loads and shared by all callers. A second init overwrites the
     * stored context and listener.
     */
    private static JYBAgent mAgent = new JYBAgent();

    /**
     * A single connection instance is reused so that exit unbinds exactly what init bound.
     */
    private IcallConnection connection = new IcallConnection();

    private JYBAgent() {
    }

    public static JYBAgent getInstance() {
        return mAgent;
    }

    /**
     * The intent names both the action and the package, so the bind resolves to a service in that
     * package. The listener is notified only when onServiceConnected runs, not when bindService
     * returns.
     */
    public void init(Context context, InitListener initListener) {
        mContext = context;
        mInitListener = initListener;
        //请求并绑定启动我们对应的服务
        Intent intent = new Intent();
        intent.setAction("com.xgkj.jyb.aidl.service.AIDLGetUserInfoService");
        intent.setPackage("com.xgkj.jht");
        context.bindService(intent, connection, Service.BIND_AUTO_CREATE);
    }

    /**
     * init must have run first, because it is what sets mContext.
     */
    public void exit() {
        mContext.unbindService(connection);
    }

    public void setInfo(HashMap<String, String> hashMap) {
        mHashMap = hashMap;

    }

    /**
     * If a recent task is rooted in the target package, its top activity is started again;
     * otherwise the package's launch intent is used. mHashMap must already be set through setInfo.
     * The NAME entry is not passed on.
     */
    public void start(Context context) {

        Intent intent = new Intent();
        ComponentName componentName = getTopActivity(context, "com.xgkj.jht");
        if (null == componentName) {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.xgkj.jht");
        } else {
            intent.setComponent(componentName);
        }
        intent.putExtra(CARD_NO, mHashMap.get(CARD_NO));
        intent.putExtra(MOBILE_NUM, mHashMap.get(MOBILE_NUM));
        intent.putExtra(PASS_WD, mHashMap.get(PASS_WD));
        intent.putExtra(PACKAGE_NAME, mHashMap.get(PACKAGE_NAME));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * @param context 上下文context
     * @param packageName 跳转的包名
     * @return 栈顶activity名称
     */
    private ComponentName getTopActivity(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the ten most recent tasks are searched, and the first one whose base activity
        // belongs to the package is chosen.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo info : runningTasks) {
            ComponentName baseActivity = info.baseActivity;
            if (packageName.equals(baseActivity.getPackageName())) {
                return info.topActivity;
            }
        }
        return null;
    }



    //获取用户信息
    public Map<String, String> getUerInfo() {
        // Returns null if the remote call throws. mGetUserInfoAIDL is set only in
        // onServiceConnected, so calling this before the connection is made or after a disconnect
        // fails.
        Map<String, String> map = null;
        try {
            map = mGetUserInfoAIDL.getUserInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return map;
    }
    /**
     * Passes the bind callbacks into the agent's state. A disconnect clears the interface but does
     * not notify the listener.
     */
    private final class IcallConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder services) {
            mGetUserInfoAIDL = GetUserInfoAIDL.Stub.asInterface(services);
            mInitListener.setOnInitListener(100);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGetUserInfoAIDL = null;
        }
    }
    public static final String CARD_NO = "cardNo";
    public static final String MOBILE_NUM = "mobile";
    public static final String PASS_WD = "passwd";
    public static final String NAME = "name";
    public static final String PACKAGE_NAME = "package_name";
}
