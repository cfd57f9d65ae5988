/*
 * Static helpers that write to the Android log, all but errorWithThrowable under the fixed tag
 * SrLog; the location variants format text as "l:<location> m:<message>", and the log overloads
 * forward to info, infoWithLocation or the error method that takes a throwable.
 */
package com.daldero.sunrizetech.srscdlibrary.log;

import android.util.Log;

public final class SdcLogger {
   private static final String TAG = "SrLog";
   private static boolean enabled = true;
   
   public static void info(final String message){
      Log.i(TAG, message);
   }

   public static void error(final String location, final String message){
      Log.e(TAG, "l:" + location + " m:" + message);
   }
   
   /**
    * Uses the caller's own tag and the raw message, with no location prefix.
    */
   public static void errorWithThrowable(final String tag, final String message, Throwable throwable){
      Log.e(tag, message, throwable);
   }
   
   public static void infoWithLocation(final String location, final String message){
      Log.i(TAG, "l:" + location + " m:" + message);
   }

   public static void debug(final String location, final String message){
      Log.d(TAG, "l:" + location + " m:" + message);
   }

   public static void error(final String location, final String message, Throwable throwable){
      Log.e(TAG, "l:" + location + " m:" + message, throwable);
   }

   public static void log(final String message){
      info(message);
   }

   public static void log(final String location, final String message){
      infoWithLocation(location, message);
   }

   /**
    * Passing a throwable raises the level from info to error.
    */
   public static void log(final String location, final String message, Throwable throwable){
      error(location, message, throwable);
   }
}
