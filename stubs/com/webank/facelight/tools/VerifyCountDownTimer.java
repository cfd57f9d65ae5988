package com.webank.facelight.tools;

import android.os.CountDownTimer;

/**
 * Stand-in for the face-verification SDK's countdown (the vendor SDK can't be had): Android's own
 * CountDownTimer does the counting.
 */
public abstract class VerifyCountDownTimer extends CountDownTimer {
    public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
