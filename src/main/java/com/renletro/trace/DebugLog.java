/*
 * Logs debug messages only while enabled, which starts false. Each call stores the caller's file,
 * method and line in static fields, then formats the message with MessageFormatter and prefixes
 * that line; the tag is "Sdk_" plus the file name.
 */
package com.renletro.trace;

import android.util.Log;

public class DebugLog {
    static int     lineNumber;
    static String  methodName;
    static String  sourceFile;
    private static boolean enabled = false;
    private static String lastMessage = "";
    
    public static void debug(String message, Object... variables) {
    	if(isEnabled()){
    		captureCallerInfo(new Throwable().getStackTrace());
    		lastMessage = formatMessage(MessageFormatter.format(message, variables));
    		Log.d(sourceFile, lastMessage);
    	}
    }
    
    /**
     * Index 1 is the caller of debug; index 0 is debug itself.
     */
    private static void captureCallerInfo (StackTraceElement[] trace) {
        sourceFile = "Sdk_" + trace[1].getFileName();
        methodName = trace[1].getMethodName();
        lineNumber = trace[1].getLineNumber();
    }
	
    private static String formatMessage(String message) {
        return "[line:" + lineNumber 
        		 + "] - " + message;
    }
    
    private static boolean isEnabled() {
		return enabled;
	}
}
