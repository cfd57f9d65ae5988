/*
 * Stand-in for the body-check SDK's callback (pertraitbodycheck.out), a vendor library that can't be
 * had here.
 */
package com.renletro.cordova.pertraitbodycheck.out;

public interface BodyServerOutCallBack {
    /** The check ended, passed or not. */
    void detectionOk(boolean isSuccess);

    /** The person left the check. */
    void onBack();
}
