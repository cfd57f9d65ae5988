package com.webank.mbank.wecamera.hardware;

/**
 * Stand-in for the vendor camera library's device (the face-verification SDK can't be had).
 */
public interface CameraDevice {
}
