/*
 * Opens another app through custom-scheme URLs for the "selectNo" and "createOrder" actions, and
 * relays that app's replies back to the page. execute stores the latest callback and, on a
 * thread-pool thread, runs the Handler registered for the action, which builds a URL and starts an
 * ACTION_VIEW activity. A broadcast receiver registered in initialize forwards each broadcast's
 * "data" extra to the stored callback. The receiver is unregistered in onDestroy.
 */
package com.renletro.cordova.wyg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WygSelectNoCordovaPlugin extends CordovaPlugin {
    public static final String TAG = "esaleb.wyg";

    private String SELECT_NO_ACTION = "selectNo";

    private Activity activity;

    private BroadcastReceiver receiver;
    private CallbackContext callbackContext;

    /**
     * Maps action names to handlers; an unknown action is ignored but execute still returns true.
     */
    private Map<String, Handler> handlers = new HashMap<String, Handler>();

    public WygSelectNoCordovaPlugin() {
        handlers.put(SELECT_NO_ACTION, new SelectnoHandler());
        handlers.put("createOrder", new CreateOrderHandler());

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "沃云购收到广播");

                // Stays null until the first execute, so a broadcast that arrives earlier is
                // dropped.
                if(callbackContext != null) {

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("data"));
                    // Keeping the callback open lets the same callback receive further broadcasts.
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);

                    Log.d(TAG, "关闭沃云购窗口...");
                }
            }
        };
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        activity = cordova.getActivity();
        LOG.d(TAG, "初始化[com.esaleb.wyg]广播接收");
        activity.registerReceiver(receiver, new IntentFilter("com.esaleb.wyg"));
    }

    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {

        // Only the latest callback is kept, so a broadcast answers whichever action ran last.
        this.callbackContext = callbackContext;

        // Handlers run off the main thread. Exceptions, such as a missing argument, are only
        // logged and the callback gets no reply.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "执行：" + action);
                    Handler h = handlers.get(action);
                    if(h != null) {
                        h.handle(args, callbackContext);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "沃云购选号注销广播");

        activity.unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Joins entries as key=value pairs separated by "&", without URL encoding and in the map's
     * iteration order. Example: {a=1, b=2} gives "a=1&b=2"; an empty or null map gives "".
     */
    protected String map2Params(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();

        if(map != null) {
            for(String key : map.keySet()) {
                sb.append(key).append("=").append(map.get(key)).append("&");
            }
            // drop the trailing "&"
            if(sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return sb.toString();
    }

    public interface Handler {

        void handle(JSONArray args, CallbackContext callbackContext) throws Exception ;
    }

    protected class SelectnoHandler implements Handler {

        @Override
        public void handle(JSONArray args, CallbackContext callbackContext) throws Exception {
            Object param = args.get(0);
            String url = "skip.esaleb://app.wyg.selectno?%s";

            // The argument's text goes into the URL verbatim after "?", e.g. "n=5" gives
            // "...selectno?n=5".
            url = String.format(url, param == null ? "" : param.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            activity.startActivity(intent);
        }
    }

    protected class CreateOrderHandler implements  Handler {

        @Override
        public void handle(JSONArray args, CallbackContext callbackContext) throws Exception {
            Object param = args.get(0);
            // The page hands a JSON object: its pairs are the order's parameters.
            if(param instanceof JSONObject) {
                // LinkedHashMap keeps the JSON key order in the query string built by map2Params.
                Map<String, String> map = new LinkedHashMap<String, String>();
                for(Iterator<String> keys = ((JSONObject) param).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, ((JSONObject) param).getString(key));
                }
                param = map;
            }

            // Any other argument type, such as a plain string, launches nothing and sends no
            // reply.
            if(param != null && param instanceof Map) {
                String p = map2Params((Map<String, String>) param);
                String url = "skip.esaleb://app.wyg.order?%s";

                url = String.format(url, p == null ? "" : p);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                activity.startActivity(intent);
            }
        }
    }

}
