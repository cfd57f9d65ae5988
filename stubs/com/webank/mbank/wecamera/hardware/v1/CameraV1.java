package com.webank.mbank.wecamera.hardware.v1;

import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.CameraV;

/**
 * Stand-in for the vendor camera library's opened android.hardware.Camera (the
 * face-verification SDK can't be had): the camera and its id.
 */
public class CameraV1 implements CameraV {
    private final int cameraId;
    private final Camera camera;

    public CameraV1(int cameraId, Camera camera) {
        this.cameraId = cameraId;
        this.camera = camera;
    }

    public int cameraId() {
        return cameraId;
    }

    public Camera camera() {
        return camera;
    }
}
