package cn.zenvavan.pos.sdk.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.service.IWeiposService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the POS SDK's service entry (the POS device and its service can't be had here): init
 * "binds" at once and answers on the main thread, as the service connection does; the device info
 * names this machine's Build serial and model; the printer records what it is sent
 * ({@link RecordingPrinter}); the device offers no sub-services (sonar and the like).
 */
public class WeiposImpl implements Weipos {
    private static final String TAG = "WeiposImpl";
    private static final WeiposImpl INSTANCE = new WeiposImpl();
    private OnInitListener listener;
    private boolean bound;
    private Printer printer;

    public static Weipos as() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, final OnInitListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bound = true;
                listener.onInitOk();
            }
        });
    }

    @Override
    public String getDeviceInfo() {
        try {
            return new JSONObject().put("en", Build.SERIAL).put("model", Build.MODEL).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public Printer openPrinter() {
        if (printer == null) {
            printer = new RecordingPrinter();
        }
        return printer;
    }

    boolean checkWeiposService() {
        return bound;
    }

    IWeiposService getWeiposService() {
        return new IWeiposService() {
            @Override
            public IBinder getService(String name) {
                return null;
            }
        };
    }

    void sendInitErr(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    void logCanNotFoundSubService(String name) {
        Log.w(TAG, "no sub-service for " + name);
    }
}
