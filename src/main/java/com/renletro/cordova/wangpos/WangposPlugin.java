/*
 * Bridges Cordova calls to a POS device SDK and its built-in printer. "init" starts the SDK
 * asynchronously, and its success callback records the device info, builds the JSON later returned
 * by "getPosInfo", and opens the printer used by "print_txt" and "print_img". The fields infoData,
 * posInfo and printer are shared between that callback and later execute calls, so init must
 * finish before the other actions work. Printer status events are shown to the user as toasts and
 * are never sent back to JavaScript.
 */
package com.renletro.cordova.wangpos;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

import com.renletro.cordova.rwcard.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WangposPlugin extends CordovaPlugin {
    private static final String TAG = WangposPlugin.class.getSimpleName();

    private static final String INIT = "init";
    private static final String GET_POS_INFO = "getPosInfo";
    private static final String PRINT_TXT = "print_txt";
    private static final String PRINT_IMG = "print_img";
    /**
     * Empty before init, the JSON info string after a successful init, or the "不是POS机" marker
     * after a failed one.
     */
    private String infoData = "";
    /**
     * Raw device info from the SDK, parsed by getPosEN.
     */
    private String posInfo;
    private Activity activity;
    /**
     * Assigned only in initPrint, so it stays null until init has succeeded.
     */
    private Printer printer;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        if (GET_POS_INFO.equals(action)) {
            // Both the initial empty value and the failure marker give the error callback, so
            // success comes only after a completed init.
            if (!infoData.equals("") && !infoData.equals("不是POS机")) {
                callbackContext.success(infoData);
            } else {
                callbackContext.error("不是POS机");
            }
        } else if (INIT.equals(action)) {
            // The result is delivered later from the SDK listener, usually after execute has
            // returned.
            initPosSDK(callbackContext);
        } else if (PRINT_TXT.equals(action)) {
            if (args != null) {
                // getString(0) throws JSONException on an empty array, and that exception leaves
                // execute.
                final String txt = args.getString(0);
                Printer.FontSize fontSize = Printer.FontSize.MEDIUM;
                Printer.FontStyle fontStyle = Printer.FontStyle.NORMAL;
                IPrint.Gravity gravity = IPrint.Gravity.LEFT;
                // Optional arguments are font size at index 1 (0–3), style at index 2 (0–2) and
                // gravity at index 3 (0–2); unmatched values keep the defaults. Example: ["total",
                // 2, 1] prints LARGE, BOLD, LEFT.
                if (args.length() > 1) {
                    switch (args.getInt(1)) {
                        case 0:
                            fontSize = Printer.FontSize.SMALL;
                            break;
                        case 1:
                            fontSize = Printer.FontSize.MEDIUM;
                            break;
                        case 2:
                            fontSize = Printer.FontSize.LARGE;
                            break;
                        case 3:
                            fontSize = Printer.FontSize.EXTRALARGE;
                            break;
                    }
                }
                if (args.length() > 2) {
                    switch (args.getInt(2)) {
                        case 0:
                            fontStyle = Printer.FontStyle.NORMAL;
                            break;
                        case 1:
                            fontStyle = Printer.FontStyle.BOLD;
                            break;
                        case 2:
                            fontStyle = Printer.FontStyle.ITALIC;
                            break;
                    }
                }
                if (args.length() > 3) {
                    switch (args.getInt(3)) {
                        case 0:
                            gravity = IPrint.Gravity.LEFT;
                            break;
                        case 1:
                            gravity = IPrint.Gravity.CENTER;
                            break;
                        case 2:
                            gravity = IPrint.Gravity.RIGHT;
                            break;
                    }
                }
                // The font family is fixed; this needs printer to be set by a completed init.
                printer.printText(txt, Printer.FontFamily.SONG, fontSize, fontStyle, gravity);
                callbackContext.success();
            } else {
                callbackContext.error("参数为空");
            }
        } else if (PRINT_IMG.equals(action)) {
            if (args != null) {
                byte[] imgBytes = new byte[0];
                try {
                    // The first argument is a Base64 string that decodes to the raw image bytes.
                    imgBytes = Base64.decode(args.getString(0).getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("参数错误");
                }
                Log.e(TAG, new String(imgBytes));
                printer.printImage(imgBytes, IPrint.Gravity.CENTER);
                callbackContext.success();
            } else {
                callbackContext.error("参数为空");
            }
        }
        // Returns true for every action, so unknown actions get no callback and no error.
        return true;
    }

    /**
     * Reads the "en" field of posInfo and strips every space, e.g. {"en":"A B 1"} gives "AB1"; a
     * JSONException is logged and leaves the empty string.
     */
    public String getPosEN() {
        String en = "";
        try {
            en = new JSONObject(posInfo).get("en").toString().replace(" ", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return en;
    }

    public void initPosSDK(final CallbackContext callbackContext) {
        try {
            WeiposImpl.as().init(activity, new Weipos.OnInitListener() {
                @Override
                public void onInitOk() {
                    // posInfo must be stored before getPosEN runs on the lines below, because
                    // getPosEN reads it.
                    posInfo = WeiposImpl.as().getDeviceInfo();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("en", getPosEN());
                        jsonObject.put("package", activity.getPackageName());
                        // Built by appending ".MainActivity" to the app's package name.
                        jsonObject.put("classpath", activity.getPackageName() + ".MainActivity");
                        infoData = jsonObject.toString();
                        // The printer is opened only on this path, so a JSON failure leaves
                        // printer null.
                        initPrint();
                        callbackContext.success();
                    } catch (JSONException e) {
                        infoData = "不是POS机";
                        callbackContext.error(infoData);
                    }
                }

                @Override
                public void onError(String s) {
                    // The SDK message is passed through unchanged, and infoData is not changed.
                    callbackContext.error(s);

                }

                @Override
                public void onDestroy() {

                }
            });
        } catch (Exception e) {
            // Only an exception thrown synchronously by init reaches here, and it marks the device
            // as not a POS machine.
            infoData = "不是POS机";
            callbackContext.error(infoData);
        }
    }

    private void initPrint() {
        printer = WeiposImpl.as().openPrinter();
        printer.setOnEventListener(new IPrint.OnEventListener() {
            @Override
            public void onEvent(int what, String in) {
                String info = "";
                // Codes 0–6 map to printer status messages; any other code leaves info empty and
                // shows no toast.
                switch (what) {
                    case 0:
                        info = "打印机未知错误";
                        break;
                    case 1:
                        info = "打印机缺纸";
                        break;
                    case 2:
                        info = "打印机卡纸";
                        break;
                    case 3:
                        info = "打印机正常";
                        break;
                    case 4:
                        info = "打印机高温";
                        break;
                    case 5:
                        info = "连接打印机成功";
                        break;
                    case 6:
                        info = "连接打印机失败";
                        break;
                }
                if (!info.equals("")) {
                    Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
