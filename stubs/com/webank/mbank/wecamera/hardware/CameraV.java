package com.webank.mbank.wecamera.hardware;

/**
 * Stand-in for the vendor camera library's opened camera (the face-verification SDK can't be
 * had).
 */
public interface CameraV {
}
