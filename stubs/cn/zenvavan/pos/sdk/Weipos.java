package cn.zenvavan.pos.sdk;

import android.content.Context;

/** Stand-in for the POS SDK's entry type (the POS device service can't be had here). */
public interface Weipos {
    void init(Context context, OnInitListener listener);

    String getDeviceInfo();

    Printer openPrinter();

    interface OnInitListener {
        void onInitOk();

        void onError(String message);

        void onDestroy();
    }
}
