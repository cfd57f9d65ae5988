/*
 * Bridges JavaScript calls to a card reader/writer object. execute hands each action to
 * processAction on a new thread, and processAction, synchronized on the plugin, runs one action at
 * a time. Each action answers once, answers nothing, or registers a listener that keeps the
 * JavaScript callback open for repeated results. The chosen Bluetooth reader is kept in private
 * shared preferences and handed to mRwCard on request. The isPos flag, set once in initialize from
 * the device model, replaces that choice with the name "wpos" and the model string.
 */
package com.renletro.cordova.remotewritecard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.renletro.rwcard.RwCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteWriteCardPlugin extends CordovaPlugin {

	private static final String TAG = RemoteWriteCardPlugin.class.getSimpleName();

	/**
	 * Action names sent from JavaScript; each one selects a branch in processAction, and an
	 * unmatched name sends no result at all.
	 */
	private static final String INIT = "init";
	private static final String ON_CONNECT = "onConnect";
	private static final String READ_ICCID = "readICCID";
	private static final String RETURN_CONNECT_RESULT = "returnConnectResult";
	private static final String ON_MESSAGE = "onMessage";

	private final String IS_HAVE_BLUETOOTH = "isHaveBluetooth";
	private final String SAVE_BLUETOOTH = "saveBluetooth";
	private final String SET_DEVICELIST_EVENT = "setDeviceListEvent";

	private Activity activity;
	private SharedPreferences mSharedPreferences;
	private static final String SP_BLUE_NAME = "SP_BLUE_NAME";
	private static final String SP_BLUE_ADDRESS = "SP_BLUE_ADDRESS";
	private RwCard mRwCard;
	/**
	 * True only on the five device models listed in initialize; fixed after initialize and read by
	 * both Bluetooth actions.
	 */
	private boolean isPos = false;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		if (Build.VERSION.SDK_INT >= 6.0) {
			RequestPermissionUtil.request(activity, new String[] { Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_SETTINGS });
		}
		mRwCard = new RwCard(activity);
		mSharedPreferences = cordova.getActivity().getSharedPreferences("ESLAB_SHARE_P", Context.MODE_PRIVATE);

		if (Build.MODEL.toUpperCase().equals("WPOS-3") || Build.MODEL.toUpperCase().equals("WPOS-TAB") ||
				Build.MODEL.toUpperCase().equals("MSM8916_32") || Build.MODEL.toUpperCase().equals("WPOS-MINI") ||
				Build.MODEL.toUpperCase().equals("MINI-SR236")){
			isPos = true;
		}

	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		Log.e(TAG, "execute:" + action);
		// arguments may carry the auth code, so only their count is logged
		Log.e(TAG, "args:" + args.length());
		// execute returns at once, so the result always arrives through callbackContext from this
		// thread; any exception thrown while processing becomes the error "-1".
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
	 * synchronized makes concurrent calls queue here, so one long call delays every later action.
	 */
	synchronized private void processAction(final String action, JSONArray args, final CallbackContext callbackContext)
			throws Exception {
		if (INIT.equals(action)) {
			String serverUrl = args.getString(0);
			String authCode = args.getString(1);
			String businessData = args.getString(2);
			// Trims, then adds one trailing slash: " host/api " becomes "host/api/", while
			// "host/api/" stays unchanged.
			serverUrl = serverUrl.trim();
			if (!serverUrl.endsWith("/")) {
				serverUrl = serverUrl + "/";
			}
			// The listener is registered before startServer is called; keepCallback lets each
			// access code reported later arrive on the same JavaScript callback.
			mRwCard.setOnAccessListener(new RwCard.IOnAccessListener() {
				@Override
				public void onAccessListening(int res) {
					Log.e(TAG, res + "");
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
			});
			mRwCard.startServer(serverUrl, authCode, businessData);
		} else if (ON_CONNECT.equals(action)) {
			// Only registers the listener and sends nothing now; each later connect or disconnect
			// sends {"connected": bool, "param": ""} and keeps the callback open.
			mRwCard.setOnConnectListener(new RwCard.IOnConnectListener() {
				@Override
				public void onConnectListening(boolean isConnect) {
					Log.e(TAG, "Connect/Disconnedct:" + isConnect);
					JSONObject js = new JSONObject();
					try {
						js.put("connected", isConnect);
						js.put("param", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, js);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else if (READ_ICCID.equals(action)) {
			String cardNo = mRwCard.readCardNo();
			callbackContext.success(cardNo);
		} else if (RETURN_CONNECT_RESULT.equals(action)) {
			int code = args.getInt(0);
			mRwCard.dealConnectResult(code);
		} else if (IS_HAVE_BLUETOOTH.equals(action)) {
			// The literal keys read here must stay equal to those written by saveBlueTooth.
			String savedName = mSharedPreferences.getString("SP_BLUE_NAME", "");
			String savedAddress = mSharedPreferences.getString("SP_BLUE_ADDRESS", "");
			if(isPos){

				Log.i(TAG, "wpos");
				mRwCard.saveBTAddress("wpos", Build.MODEL.toUpperCase());
				callbackContext.success("wpos");
			}else{
				// On a non-POS model, either value being empty means nothing usable was saved, and
				// the answer is an empty string; otherwise the pair is handed to mRwCard and the
				// name is returned.
				if (null == savedName || savedName.equals("") || null == savedAddress
						|| savedAddress.equals("")) {
					callbackContext.success("");
				} else {
					Log.i(TAG, savedName + "-" + savedAddress);
					mRwCard.saveBTAddress(savedName, savedAddress);
					callbackContext.success(savedName);
				}
			}
		} else if (SAVE_BLUETOOTH.equals(action)) {
			// Both keys are cleared first, so after an empty name nothing stays saved, and a later
			// isHaveBluetooth on a non-POS model answers "".
			mSharedPreferences.edit().putString("SP_BLUE_NAME", "").commit();
			mSharedPreferences.edit().putString("SP_BLUE_ADDRESS", "").commit();
			String blueTooth = args.getString(0);
			if(isPos){

				mRwCard.saveBTAddress("wpos", Build.MODEL.toUpperCase());
				callbackContext.success(0);
			}else{
				int ret = this.saveBlueTooth(blueTooth);
				callbackContext.success(ret);
			}
		} else if (SET_DEVICELIST_EVENT.equals(action)) {
			BluetoothAdapter btAdapter;
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			// With Bluetooth off the caller gets "-1" and no listener is set; with it on, each
			// device list reported by mRwCard is forwarded as a string while keepCallback holds
			// the callback open.
			if (btAdapter.isEnabled()) {
				mRwCard.setOnBTListListener(new RwCard.IOnBTListListener() {
					
					@Override
					public void bTListListening(String res) {
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);
					}
				});
				mRwCard.menegerBluetoothList();
			}else{
				callbackContext.error("-1");
			}
			
		} else if (ON_MESSAGE.equals(action)) {
			mRwCard.setOnServerMessageListener(new RwCard.IOnServerMessageListener() {
				
				@Override
				public void serverMessageListening(String res) {
					// Null or empty server messages are dropped instead of being sent as empty
					// results.
					if (res != null && !res.equals("")) {
						Log.e(TAG, "MESSAGE:" + res);
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);
					}
				}
			});
		}

	}

	/**
	 * 保存蓝牙名称及mac地址
	 * 
	 * @param blueTooth 蓝牙名称
	 * @return 0 成功，-1 名称为空
	 */
	private int saveBlueTooth(String blueTooth) {
		int result = -1;
		// An empty name returns -1 without writing. Otherwise the name is saved, mRwCard resolves
		// the address from it, and only then is getBTAddress read, so the two calls must stay in
		// this order.
		if (!blueTooth.equals("")) {
			mSharedPreferences.edit().putString("SP_BLUE_NAME", blueTooth).commit();
			mRwCard.saveBTAddressByName(blueTooth);
			mSharedPreferences.edit().putString("SP_BLUE_ADDRESS", mRwCard.getBTAddress()).commit();
			result = 0;
		}
		return result;
	}
}
