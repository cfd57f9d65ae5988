package com.webank.mbank.wecamera.error;

/**
 * Stand-in for the vendor camera library's error callback (the face-verification SDK can't be
 * had).
 */
public interface CameraErrorCallback {
    void onException(CameraException e);
}
