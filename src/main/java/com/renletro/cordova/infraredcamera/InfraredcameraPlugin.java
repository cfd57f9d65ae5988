/*
 * Launches an external enroll activity from JavaScript and returns its outcome. On "checkBody",
 * execute stores the callback in a field and starts the activity through Cordova with request code
 * 23000, passing this plugin so its onActivityResult receives the result. A result code of 100
 * turns the "checkresult" and "data" extras into a JSON reply. Any other code for that request
 * becomes an error. The callback is a single field, so a second checkBody before the first result
 * returns redirects both answers to the latest caller.
 */
package com.renletro.cordova.infraredcamera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfraredcameraPlugin extends CordovaPlugin {
    private static final String CHECKBODY = "checkBody";
    private static final String TAG = "Infraredcamera";

    private Activity activity;
    private CallbackContext mcallbackContext;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute:" + action);
        Log.e(TAG, "args:" + args);
        if (CHECKBODY.equals(action)) {
            mcallbackContext = callbackContext;
            Intent intent = new Intent("android.intent.action.MAIN");
            ComponentName componentName = new ComponentName("com.gdface.face", "com.gdface.face.EnrollActivity");
            intent.setComponent(componentName);
            cordova.startActivityForResult(this, intent, 23000);
        }
        // True is returned for every action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 100 counts as success; cancel or any other code is reported as an
        // error to the JavaScript callback.
        if (requestCode == 23000 && resultCode == 100) {
            JSONObject result = new JSONObject();
            try {
                // A missing "checkresult" extra defaults to 0. A missing "data" extra gives null,
                // and JSONObject.put with null removes the key, so "data" is then absent.
                result.put("checkresult", intent.getIntExtra("checkresult", 0));
                result.put("data", intent.getStringExtra("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mcallbackContext.success(result.toString());

        } else if (requestCode == 23000) {
            // The message carries the code, e.g. a cancelled activity gives "resultCode:0".
            mcallbackContext.error("resultCode:" + resultCode);
        }
    }
}
