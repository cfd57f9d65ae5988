/*
 * Runs a two-step face capture for JavaScript callers. The "checkBody" action starts
 * PictureActivity on a background thread. onActivityResult then chains to AuthActivity when that
 * activity returns code 100. On AuthActivity's code 100, the Base64 string left in the
 * CollectInfoInstance singleton is sent back. The callback stored by processAction is the only
 * link between the request and these later results.
 */
package com.renletro.cordova.pertraitbodycheck;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renletro.cordova.pertraitbodycheck.activity.AuthActivity;
import com.renletro.cordova.pertraitbodycheck.activity.PictureActivity;
import com.renletro.cordova.pertraitbodycheck.in.CollectInfoInstance;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PertraitbodycheckPlugin extends CordovaPlugin {
	private final String TAG = getClass().getName();
	private static final String ACTION_CHECKBODY = "checkBody";
	/**
	 * Holds the callback of the most recent checkBody call. A second call replaces it, so results
	 * from either step reach only the latest caller.
	 */
	private CallbackContext mcallbackContext;
	private Context mContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The host activity is stored here because processAction and onActivityResult use it as
		// the context for their intents.
		mContext = cordova.getActivity();
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		Log.e(TAG, "execute:" + action);
		Log.e(TAG, "args:" + args);
		// The work runs off the calling thread, and execute returns immediately. Any exception
		// thrown while starting the activity is reported as the error string "-1".
		new Thread() {
			@Override
			public void run() {
				try {
					processAction(action, args, callbackContext);
				} catch (Exception e) {
					callbackContext.error("-1");
					e.printStackTrace();
				}
			}
		}.start();
		return true;
	}

	/**
	 * Synchronized so that calls on separate threads store the callback and start the activity one
	 * at a time. Actions other than checkBody send no reply.
	 */
	private synchronized void processAction(String action, JSONArray args, CallbackContext callbackContext) throws Exception {

		if(action.equals(ACTION_CHECKBODY)){
			mcallbackContext=callbackContext;
			Intent intent=new Intent();
			intent.setClass(mContext, PictureActivity.class);
			// Request code 1 routes the result to case 1 of onActivityResult.
			cordova.startActivityForResult(this, intent, 1);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

		// Request 1 is PictureActivity; only result code 100 moves on to the liveness step, and any
		// other code is reported as an error.
		case 1:
			if(resultCode==100){
				//进入活体检测页面
				Intent authIntent=new Intent();
				authIntent.setClass(mContext,  AuthActivity.class);
				cordova.startActivityForResult(this,authIntent, 2);
			}else{
				mcallbackContext.error("resultCode:"+resultCode);
			}


			break;
		// Request 2 is AuthActivity: 100 returns the Base64 string stored in CollectInfoInstance,
		// 101 returns an error, and other codes (such as back) are reported as an error too.
		case 2:
			if(resultCode==100){
				//活体检测成功
				CollectInfoInstance collectInfoInstance=CollectInfoInstance.getInstance();
				String res=collectInfoInstance.getStrPhotoBase64();

				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.OK,
						res);
				// Keeping the callback open lets the same JavaScript callback receive later
				// results.
				pluginResult.setKeepCallback(true);
				mcallbackContext.sendPluginResult(pluginResult);

			}else if(resultCode==101){
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.ERROR,
						"活体检测失败！");
				pluginResult.setKeepCallback(true);
				mcallbackContext.sendPluginResult(pluginResult);
			}else{
				mcallbackContext.error("resultCode:"+resultCode);
			}
			break;
		}
	}
}
