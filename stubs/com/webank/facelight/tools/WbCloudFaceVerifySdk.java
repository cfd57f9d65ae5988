package com.webank.facelight.tools;

import com.webank.facelight.listerners.WbFaceVerifyResultListener;

/**
 * Stand-in for the face-verification SDK's entry point (the vendor SDK can't be had): holds the
 * caller's result listener and the state its screens share (retry count, finished flag, colour
 * mode).
 */
public class WbCloudFaceVerifySdk {
    private static WbCloudFaceVerifySdk instance;
    private WbFaceVerifyResultListener resultListener;
    private int retryCount;
    private boolean finishedVerify;
    private String colorMode = "white";

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (instance == null) {
            instance = new WbCloudFaceVerifySdk();
        }
        return instance;
    }

    public WbFaceVerifyResultListener getWbFaceVerifyResultListener() {
        return resultListener;
    }

    public void setWbFaceVerifyResultListener(WbFaceVerifyResultListener listener) {
        this.resultListener = listener;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setIsFinishedVerify(boolean finished) {
        this.finishedVerify = finished;
    }

    public String getColorMode() {
        return colorMode;
    }
}
