package com.webank.mbank.wecamera.hardware.v1;

import android.hardware.Camera;

/**
 * Stand-in for the vendor camera library's parameter step (the face-verification SDK can't be
 * had): changes a camera's parameters before they are applied.
 */
public interface V1ParameterOperator {
    void operate(Camera.Parameters parameters, CameraV1 camera);
}
