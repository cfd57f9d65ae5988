/*
 * Drives a USB-connected ESC/POS receipt printer from Cordova. The PrinterAPI is created in the
 * constructor and connected over USB once in initialize. Both actions rely on that connection:
 * "print" sends the first argument as GBK-encoded text, and "cut" cuts the paper.
 */
package com.renletro.cordova.ykprinter;

import android.app.Activity;
import android.util.Log;

import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.io.USBAPI;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class YkprinterPlugin extends CordovaPlugin {
    private static final String TAG = "YkprinterPlugin";
    private static final String PRINT = "print";
    private static final String CUT = "cut";
    private PrinterAPI mPrinter;
    private InterfaceAPI io;
    private Activity activity;

    public YkprinterPlugin() {
        mPrinter = new PrinterAPI();
        io = null;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        // The USB interface needs the activity, so the connection is made here rather than in the
        // constructor.
        io = new USBAPI(activity);
        mPrinter.connect(io);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        if (PRINT.equals(action)) {
            try {
                // If GBK is unsupported, the exception is only logged and the callback gets no
                // reply.
                mPrinter.printString(args.getString(0), "GBK");
                callbackContext.success();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (CUT.equals(action)) {
            mPrinter.cutPaper(20, 0);
            callbackContext.success();
        }
        // Returns true for unknown actions as well, which get no callback.
        return true;
    }
}
