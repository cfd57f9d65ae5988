package com.renletro.cordova.integrationterminal;

import android.os.CountDownTimer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Countdown that reports 1 to a Cordova callback when it ends; ticks are ignored.
 */
public class CountTimer extends CountDownTimer {

    private CallbackContext mcallback;
    /**
     * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
     *                          until the countdown is done and {@link #onFinish()} is called.
     * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
     * @param callbackContext   The callback that receives the result when the countdown finishes.
     */
    public CountTimer(long millisInFuture, long countDownInterval,CallbackContext callbackContext) {
        super(millisInFuture, countDownInterval);
        mcallback = callbackContext;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Keep-callback lets the same JavaScript callback receive later results, such as a reused
        // timer firing again.
        PluginResult onFinishResult = new PluginResult(PluginResult.Status.OK, 1);
        onFinishResult.setKeepCallback(true);
        mcallback.sendPluginResult(onFinishResult);
    }
}
