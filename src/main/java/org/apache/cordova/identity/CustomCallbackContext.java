/*
 * Wraps a Cordova callback so that a plugin can deliver several results to the same JavaScript
 * callback id. newInstance copies the callback id and reads the web view out of an existing
 * context by reflection, then builds a new context from both. Every success and error overload
 * builds a PluginResult and passes it to sendPluginResult(result, keepCallback), which sets the
 * keep flag before the base class sends it. Callers pass true for intermediate results and false
 * for the last one.
 */
package org.apache.cordova.identity;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom CallbackContext extends Cordova's CallbackContext class 
 * to allow multiple callbacks sending.
 *
 * This class uses java reflection to get current CallbackContext object's private property
 * named webView, which is a CordovaWebView object and is useful for creating a similar object.
 *
 */
public class CustomCallbackContext extends CallbackContext {
    /**
     * Create a CustomCallbackContext
     *
     * @param callbackContext an CallbackContext Object used to create a CustomCallbackContext object.
     * @return new CustomCallbackContext object.
     */
    public static CustomCallbackContext newInstance(CallbackContext callbackContext) {
        //get webview from current callbackContext
        CordovaWebView webView = null; 
        // getDeclaredField only sees fields declared on this exact runtime class, not inherited
        // ones, so a subclass of CallbackContext passed in here raises NoSuchFieldException.
        Class clazz = callbackContext.getClass();
        try {
            Field fld = clazz.getDeclaredField("webView");
            // The field is private, so access checks must be turned off before it can be read.
            fld.setAccessible(true);
            webView = (CordovaWebView) fld.get(callbackContext);
        } catch (NoSuchFieldException ne) {
            // Both failures are only printed; webView then stays null and the new context is still
            // built around it.
            ne.printStackTrace();
        } catch (IllegalAccessException ie) {
            ie.printStackTrace();
        }

        //return a new CustomCallbackContext instance
        return new CustomCallbackContext(callbackContext.getCallbackId(), webView);
    }

    /**
     * Reuses the wrapped context's callback id, so results sent through this object reach the same
     * JavaScript callback.
     */
    public CustomCallbackContext(String callbackId, CordovaWebView webView) {
        super(callbackId, webView);
    }

    /**
     * Small helper method that automatically sets callback after 
     * each message sending. This way the developer can define
     * whether callback will persists or not.
     *
     * @param pluginResult the result that will be sent to JavaScript.
     * @param keepCallback true if the callback will be persistent, false otherwise.
     */
    public void sendPluginResult(PluginResult pluginResult, boolean keepCallback) {
        //set keepCallback for current callback
        pluginResult.setKeepCallback(keepCallback);

        //use super.sendPluginResult() to send result
        super.sendPluginResult(pluginResult);
    }

    //Overloaded various types of success() with keepCallback parameter
    public void success(JSONObject message, boolean keepCallback) {
        // Each overload wraps its payload in an OK PluginResult and sends it through
        // sendPluginResult, so the keep flag is applied in one place.
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message), keepCallback);
    }

    public void success(String message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message), keepCallback);
    }

    public void success(JSONArray message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message), keepCallback);
    }

    public void success(byte[] message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message), keepCallback);
    }

    public void success(int message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message), keepCallback);
    }

    public void success(boolean keepCallback) {
        // Sends OK with no payload, which still lets the caller keep or release the callback.
        sendPluginResult(new PluginResult(PluginResult.Status.OK), keepCallback);
    }

    //Overloaded various types of error() with keepCallback parameter
    public void error(JSONObject message, boolean keepCallback) {
        // The ERROR overloads mirror success; there are no byte[] or JSONArray variants.
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message), keepCallback);
    }

    public void error(String message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message), keepCallback);
    }

    public void error(int message, boolean keepCallback) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message), keepCallback);
    }
}
