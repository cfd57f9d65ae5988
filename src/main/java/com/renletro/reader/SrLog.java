/*
 * Writes each message to Logcat under the tag SRLog and to RemoteLog. The tagged variants prefix
 * the text with the tag in an l: ... m: form.
 */
package com.renletro.reader;

import android.util.Log;

public class SrLog {
	/**
	 * Gates only the two debug methods; error and info messages are always written.
	 */
	public static boolean debugEnabled = false;
	public static void logDebug(String msg){
		if(debugEnabled){
			Log.i("SRLog", "dm:"+msg);
			RemoteLog.log(msg);
		}
	}
	
	public static void logDebugWithTag(String lTag, String msg){
		if(debugEnabled){
			Log.i("SRLog", "l:"+lTag+" dm:"+msg);
			RemoteLog.log("l:"+lTag+" m:"+msg);
		}
	}
	
	public static void logError(String msg){
		Log.e("SRLog", msg);
		RemoteLog.log(msg);
	}
	
	public static void logErrorWithTag(String lTag, String msg){
		Log.e("SRLog", "l:"+lTag +" m:"+msg);
		RemoteLog.log("l:"+lTag +" m:"+msg);
	}
	
	public static void logInfo(String msg){
		Log.i("SRLog", msg);
		RemoteLog.log(msg);
	}
	public static void logInfoWithTag(String lTag, String msg){
		Log.i("SRLog", "l:"+lTag +" m:"+msg);
		RemoteLog.log("l:"+lTag +" m:"+msg);
	}
}
