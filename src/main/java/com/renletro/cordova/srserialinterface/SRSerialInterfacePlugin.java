/*
 * Bridges Cordova actions to card calls on a DralaVan helper: moving a card in, out or to recycle,
 * reading an ICCID, reading a serial through APDU commands, and writing a card. execute runs each
 * action on the calling thread and replies before it returns. initialize must run first to create
 * the helper from the application context.
 */
package com.renletro.cordova.srserialinterface;

import android.app.Activity;
import android.util.Log;

import com.daldero.sunrizetech.srscdlibrary.api.DralaVan;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class SRSerialInterfacePlugin extends CordovaPlugin {
    private static final String TAG = "SRSerialInterfacePlugin";


    private static final String OUTCARD = "outCard";
    private static final String READICCID = "readIccid";
    private static final String RECYCLECARD = "recyclecard";
    private static final String INCARD = "inCard";
    private static final String READCARDSN = "readCardSN";
    private static final String WRITECTCARD = "writeCTCard";

    private Activity activity;

    /**
     * Created once in initialize and reused by every action; the branches below treat a returned
     * status of 0 as success.
     */
    private DralaVan icCardHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
        this.icCardHelper = new DralaVan(activity.getApplicationContext());

    }

    /**
     * Returns true for every action; the reply is sent synchronously, with the helper's status
     * code as the error value.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);

        if (OUTCARD.equals(action)) {
            // moveICCard takes a mode number: 1 for outCard, 0 for inCard, 3 for recyclecard.
            int result = icCardHelper.moveICCard(1);
            if (result == 0) {
                callbackContext.success(result);
            } else {
                callbackContext.error(result);
            }
        } else if (READICCID.equals(action)) {
            // The helper fills this 20-byte buffer; it becomes a string in the platform charset,
            // and any bytes left unfilled stay zero and are kept in the string.
            byte[] card = new byte[20];
            int result = icCardHelper.readICCID(card);
            if (result == 0) {
                callbackContext.success(new String(card));
            } else {
                callbackContext.error(result);
            }
        } else if (RECYCLECARD.equals(action)) {
            int result = icCardHelper.moveICCard(3);
            // The move status goes through success whatever its value, so the caller has to
            // inspect the number.
            callbackContext.success(result);
        } else if (INCARD.equals(action)) {
            int result = icCardHelper.moveICCard(0);
            if (result == 0) {
                callbackContext.success(result);
            } else {
                callbackContext.error(result);
            }
        } else if (READCARDSN.equals(action)) {
            String snStr = readCardSN();
            String snStrFin = "";
            // Only a 20-character serial counts; each adjacent pair is swapped, so
            // 12345678901234567890 becomes 21436587092143658709. Any other length, including a
            // power-on status code, is sent as the error.
            if (snStr.length() == 20) {
                for (int i = 0; i < 20; i = i + 2) {
                    snStrFin += snStr.substring(i + 1, i + 2) + snStr.substring(i, i + 1);
                }
                callbackContext.success(snStrFin);
            } else {
                callbackContext.error(snStr);
            }
        } else if (WRITECTCARD.equals(action)) {
            // The first argument is required and getString throws JSONException if it is absent;
            // the second is optional and becomes an empty string when missing.
            String sn = args.getString(0);
            int result = icCardHelper.writeUniCard(sn, args.optString(1));
            if (result == 0) {
                callbackContext.success(result);
            } else {
                callbackContext.error(result);
            }
        }
        return true;
    }

    /**
     * Powers the card on, sends four fixed APDU commands in order, keeps only the last reply,
     * powers off and trims the reply to 20 characters; if power-on fails the status code is
     * returned as text and no command is sent.
     */
    private String readCardSN() {
        int powerOnResult = icCardHelper.icCardPowerOn();
        String result;
        if (powerOnResult != 0) {
            //上电失败，返回错误码
            result = "" + powerOnResult;
        } else {
            // Replies to these first three commands are ignored; only the fourth command's reply
            // is used.
            icCardHelper.transmitAPDU("A0A40000023F00");
            icCardHelper.transmitAPDU("A0A40000022F02");
            icCardHelper.transmitAPDU("A0C000000F");
            result = icCardHelper.transmitAPDU("A0B000000A");
            icCardHelper.icCardPowerOff();
            // Shorter replies are returned whole, and execute then treats them as an error.
            if (result.length() >= 20) {
                result = result.substring(0, 20);
            }
        }
        return result;
    }


}
