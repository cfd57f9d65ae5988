package com.webank.mbank.wecamera;

import com.webank.mbank.wecamera.config.CameraConfig;
import com.webank.mbank.wecamera.hardware.CameraDevice;
import com.webank.mbank.wecamera.hardware.CameraV;

/**
 * Stand-in for the vendor camera library's listener base (the face-verification SDK can't be
 * had): camera events that a subclass may take.
 */
public class CameraAdapter {
    public void cameraOpened(CameraDevice cameraDevice, CameraV camera, CameraConfig cameraConfig) {
    }

    public void previewAfterStart(CameraDevice cameraDevice) {
    }
}
