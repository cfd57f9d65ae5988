/*
 * Cordova plugin that, for the search action, starts the DetectionAuthentic capture flow and
 * answers the JavaScript call either with the captured face image as a Base64 string or with the
 * SDK's failure message. initialize must run first, because it stores the activity that execute
 * passes to the SDK. The ID card callbacks are empty, so only a face capture or a failure settles
 * the call.
 */
package com.renletro.cordova.zjhuoti;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.gzt.faceid5sdk.activity.DetectionAuthentic;
import com.gzt.faceid5sdk.listener.ResultListener;
import com.cytalin.face.idcardcaptorsdk.captor.CapturedIDCardImage;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ZJHuotiPlugin extends CordovaPlugin {
    //这里必须填入一定要与JS里一样名字
    private static final String TAG = "ZJHuotiPlugin";
    private static final String SEARCH = "search";
    private Activity activity;
    @Override
    public void  initialize(CordovaInterface cordova,CordovaWebView webView){
        super.initialize(cordova,webView);
        this.activity = cordova.getActivity();
    }
    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG,"execute:" + action);
        Log.e(TAG,"args:" + args);
        // Other actions send no result, and the method still returns true for every action.
        if(SEARCH.equals(action)){
            DetectionAuthentic detectionAuthentic = DetectionAuthentic.getInstance(activity, new ResultListener() {
                @Override
                public void onIDCardImageCaptured(byte[] bytes,DetectedRect detectedRect) {

                }
                @Override
                public void onFaceImageCaptured(byte[] bytes) {
                    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                    String imgstr = Base64.encodeToString(bytes,Base64.NO_WRAP);
                    callbackContext.success(imgstr);//第一个参数类型为String
                }

                @Override
                public void onIDCardAutoCaptured(CapturedIDCardImage capturedIDCardImage) {

                }

                @Override
                public void onSDKUsingFail(String s, String s2) {
                    // Only the first string reaches JavaScript; the second is dropped.
                    callbackContext.error(s);
                }

            });
            detectionAuthentic.autenticateToCaptureAction(activity);
        }

        return true;
    }
}
