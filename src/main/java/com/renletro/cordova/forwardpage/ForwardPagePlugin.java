/*
 * Navigates the app's Cordova WebView to a page named by JavaScript and echoes any extra arguments
 * back. initialize caches the activity and the WebView behind the Cordova view. On "forwardTo",
 * execute posts the page load to the UI thread and, without waiting for it, answers the caller
 * with a JSON array that wraps each remaining argument. The load and the reply run independently,
 * so the reply can arrive before the page has loaded.
 */
package com.renletro.cordova.forwardpage;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardPagePlugin extends CordovaPlugin {
    private static final String FORWARDTO = "forwardTo";
    private static final String TAG = ForwardPagePlugin.class.getSimpleName();

    private Activity activity;

    private WebView webViewer;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        // The cast throws ClassCastException if the Cordova view is not a WebView.
        webViewer=(WebView)webView.getView();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG,"execute:"+action);
        Log.e(TAG,"args:"+args);
        if(FORWARDTO.equals(action)) {
            if (args != null) {
                // If args is empty, getString throws a JSONException, which propagates out of
                // execute.
                final String finalPage=args.getString(0);
                // loadUrl must run on the UI thread, so the load is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(!finalPage.startsWith("http"))
                                webViewer.loadUrl("file:///android_asset/www/" + finalPage);
                            else
                                webViewer.loadUrl(finalPage);
                        }catch (Throwable e){
                            e.printStackTrace();
                            callbackContext.error("fail");
                        }
                    }
                });
                JSONArray returnArr=new JSONArray();
                // Starting at index 1 skips the page, e.g. ["a.html","x","y"] yields
                // [{"parm":"x"},{"parm":"y"}].
                for(int i=1;i<args.length();i++){
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("parm",args.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    returnArr.put(jsonObject);
                }
                // When only the page is passed, the array is empty and success carries no message.
                if(returnArr.length()>0){
                    callbackContext.success(returnArr.toString());
                }else{
                    callbackContext.success();
                }
            }else{
                callbackContext.error("fail");
            }
        }
        return true;
    }

}
