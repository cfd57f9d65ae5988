/*
 * Cordova plugin that answers four JavaScript actions on a background thread: SM4-encrypting a
 * string to Base64, reversing that, returning a device number, and building an encrypted auth code
 * from the device model, that number, a timestamp and eight random digits. The device number is
 * cached in the private "POS" preferences under key "en". When that cache is empty, the number
 * comes from WeiposImpl.init and getDeviceInfo, or from getDeviceId if parsing fails or init has
 * not reported within two seconds, and is then saved. initialize must run before execute, since it
 * sets the activity, the date format and the preferences.
 */
package com.renletro.cordova.sm4code;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

import com.renletro.sm4.SM4Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.Format;
import java.text.SimpleDateFormat;


import com.renletro.cordova.rwcard.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SM4codePlugin extends CordovaPlugin	{
	 private static final String TAG = SM4codePlugin.class.getSimpleName();
     private Activity activity;
     private Format myFormat;
     private SharedPreferences sharedPreferences;
     private static final String AUTHCODE = "authcode";
     private static final String GET_DEVICE_NUM="getDeviceNum";
     private static final String ENCODE = "encode";
     private static final String DECODE = "decode";
     
    /**
     * Monitor used only for the timed waits in the two device-number lookups; wait releases it, so
     * it bounds time rather than keeping the lookups apart.
     */
    private Object lock =new Object();
    
	@Override
	public void initialize(CordovaInterface cordova,final CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		// Produces the 14-digit timestamp embedded in each auth code.
		myFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// Holds the cached device number under key "en", read by getEnNum and written by
		// saveEnNum.
		sharedPreferences = activity.getSharedPreferences("POS", Context.MODE_PRIVATE);

	}


   
	
	@Override
	public boolean execute(final String action,final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		 Log.e(TAG, "execute:" + action);
		 Log.e(TAG, "args:" + args);
		 // Every action runs on Cordova's thread pool, so the two-second wait never blocks the
		 // WebView thread. execute returns true at once, even for unmatched action names, which
		 // then get no callback.
		 cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
				if(AUTHCODE.equals(action))
				{
					getAuthCode(callbackContext);
				}
				else if (ENCODE.equals(action))
				{
					// Only the first argument is used; a missing argument and a failing getString
					// report the same error text.
					if (args != null && args.length() > 0) 
					{
						
				    	try {
				    		String res=encode(args.getString(0));
				    	    callbackContext.success(res);
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error("参数为空");
						}
					}
					else 
					{
					    	callbackContext.error("参数为空");
					}
				}
				else if(DECODE.equals(action))
				{
					if (args != null && args.length() > 0) {
						
				    	   try {
							String res=decode(args.getString(0));
							 callbackContext.success(res);
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error("参数为空");
						}
				        		} else {
				    	    callbackContext.error("参数为空");
				    }
				}
				else if(GET_DEVICE_NUM.equals(action))
				{
					getDeviceNum(callbackContext);
				}		
		   }
		 });
    
    return true;
	}


	 public void  getDeviceNum(CallbackContext callback)
	 {
		 // One-element arrays let the anonymous init listener write values that these final locals
		 // refer to.
		 final String[]enCache={""};
		final String modle=Build.MODEL.toString();
		final boolean[] haveEN={false};
		String tempen="";
		try{
			tempen=enCache[0]=getEnNum();
			// A cached "en" value short-circuits the Weipos init.
			if(!tempen.equals("")){
				
				callback.success(tempen);
				
			}else{
		synchronized(lock){
		// The listener parses the "en" field of the device-info JSON with spaces removed, or falls
		// back to getDeviceId when that JSON cannot be parsed, and caches whichever value it got.
		WeiposImpl.as().init(activity, new Weipos.OnInitListener(){
			    public void onInitOk() {
		          haveEN[0]=true;
	               String posinfo= WeiposImpl.as().getDeviceInfo();
		          try{
		       			JSONObject jsonObject = new JSONObject(posinfo);
		       		    enCache[0] =jsonObject.get("en").toString().replace(" ", "");
		       		    saveEnNum(enCache[0]);
		       		    PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,enCache[0]);
		       		    // keepCallback leaves the JavaScript callback open for further results on
		       		    // the same callback.
		       		    pluginResult.setKeepCallback(true);
						callback.sendPluginResult(pluginResult);
			       }catch(JSONException e){
			       	     String posimei =getDeviceId(activity);
			       	     saveEnNum(posimei);
			       	     PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,posimei);
			       	     pluginResult.setKeepCallback(true);
						 callback.sendPluginResult(pluginResult);

			       } 
		    }
		 
			 public void onError(String message) {
			    }
			 public void onDestroy() {
					
				}
               });		
		         // Waits up to 2000 ms while releasing the lock; no notify call appears in this
		         // class, so the timeout decides when the haveEN check runs.
		         lock.wait(2000);
		         // If init has not reported by then, the device id is used and cached instead.
		         if(!haveEN[0]){
		        	    String imei =getDeviceId(activity);
		        	    saveEnNum(imei);
		        	    PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,imei);
		        	    pluginResult.setKeepCallback(true);
		        	    callback.sendPluginResult(pluginResult);
		         }
              }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		        	
		   // Any exception, including an interrupted wait, is returned as an ERROR result carrying
		   // the exception text.
		   PluginResult pluginResult =new PluginResult(PluginResult.Status.ERROR,ex.toString());
		   pluginResult.setKeepCallback(true);
		   callback .sendPluginResult(pluginResult);
		}
	}


     /**
      * Same lookup as getDeviceNum, but each success path wraps the device number with
      * createAuthCode before sending it.
      */
     public void getAuthCode(CallbackContext callback)
     {
		final String[]enCache={""};
		final String modle=Build.MODEL.toString();
		final boolean[] haveEN={false};
		String tempen="";
		try{
			tempen=enCache[0]=getEnNum();
			if(!tempen.equals("")){
				
				callback.success(createAuthCode(modle,tempen));
				
			}else{
		synchronized(lock){
		WeiposImpl.as().init(activity, new Weipos.OnInitListener(){
			 public void onInitOk() {
		         haveEN[0]=true;
	             String posinfo= WeiposImpl.as().getDeviceInfo();
		          try{
		       			JSONObject jsonObject = new JSONObject(posinfo);
		       		    enCache[0] =jsonObject.get("en").toString().replace(" ", "");
		       		    saveEnNum(enCache[0]);
		       		    String authCodeText = createAuthCode(modle,enCache[0]);
		       		    PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,authCodeText);
		       		    pluginResult.setKeepCallback(true);
						callback.sendPluginResult(pluginResult);
			       }catch(JSONException e){
			       	     String posimei =getDeviceId(activity);
			       	     saveEnNum(posimei);
			       	     String authCodeText = createAuthCode(modle,posimei);
			       	     PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,authCodeText);
			       	     pluginResult.setKeepCallback(true);
						 callback.sendPluginResult(pluginResult);

			       } 
		         }
		 
			public void onError(String message) {
			   }
			 public void onDestroy() {
					
				}
			    
		   });
            lock.wait(2000);
		    if(!haveEN[0]){
		        	    String imei =getDeviceId(activity);
		        	    saveEnNum(imei);
		        	    String authCodeText = createAuthCode(modle,imei);
		        	    PluginResult pluginResult =new PluginResult(PluginResult.Status.OK,authCodeText);
		        	    pluginResult.setKeepCallback(true);
		        	    callback.sendPluginResult(pluginResult);
		         }
           }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		        	
		   PluginResult pluginResult =new PluginResult(PluginResult.Status.ERROR,ex.toString());
		   pluginResult.setKeepCallback(true);
		   callback .sendPluginResult(pluginResult);
		}
	}
	
	
	/**
	 * Encrypts the string's bytes in the platform default charset with SM4Util and returns the
	 * ciphertext as Base64; decode reverses this but reads the plaintext as UTF-8.
	 */
	private String encode(String parm){
		SM4Util sm4Util = new SM4Util();  
		byte[]encodeBytes = sm4Util.sm4Encrypt(parm.getBytes());
		return Base64.encodeBytes(encodeBytes);
	}
	
	private String decode(String parm){
		String res = "";
		SM4Util sm4Util = new SM4Util();  
		byte[]decodeBytes = new byte[0];
		// If Base64 decoding throws, decodeBytes stays empty and the method returns an empty
		// string.
		try {
			decodeBytes = sm4Util.sm4Decrypt(Base64.decode(parm));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			res = new String(decodeBytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Builds "model,en,timestamp,random" and returns its encrypted Base64 form, then a comma and
	 * the same random digits in clear; random digits 04718263 give "<Base64>,04718263".
	 */
	private String  createAuthCode(String modle,String en){
	Log.e(TAG, en);
	String time = myFormat.format(System.currentTimeMillis());
	StringBuffer randomStr = new StringBuffer();
	SecureRandom random = new SecureRandom();
    // Eight decimal digits, each 0–9 from SecureRandom, appended as characters so leading zeros
    // are kept.
    for(int i=0; i<8; i++){  
        randomStr.append(random.nextInt(10));  
    }  
	String plaintxt =  modle +","+en+","+time+","+randomStr;
	 return encode(plaintxt) +","+ randomStr;
	}
	
	private String getEnNum(){
		return sharedPreferences.getString("en", "");
	}
	
	private void saveEnNum(String en){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("en", en);
		// commit writes synchronously, so the value is stored before the result is sent.
		editor.commit();
	}
	//获取设备的序列号
	public static String getDeviceId(Context mContext) {
		// This default is returned when any lookup below throws, for example on a null device id
		// or null Wi-Fi info.
		String s="123456789";
		try{
			String deviceId = "";
			/**
			 * 手机的imei码，非常重要的标识码
			 */
			try {
			    deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId().toUpperCase();
			} catch (SecurityException se) {

				//没有读取电话信息的权限 报这个异常
				Log.e("ReaderUtil", "没授予手机权限:" + se.getMessage());
			}
			// An empty or "0" id, including after a denied permission, means there is no telephony
			// id, so the upper-cased Wi-Fi MAC address is used instead.
			if (deviceId.equals(null) || deviceId.equals("") || deviceId.equals("0")) {
			        //说明当前不是手机，可能是pad
				WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				deviceId = info.getMacAddress().toUpperCase();
		    }
		    s=deviceId.toUpperCase();
		}catch(Exception e){
		                
		}
		return s;
	}
}
