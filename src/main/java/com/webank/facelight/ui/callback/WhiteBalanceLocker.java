/*
 * Locks auto white balance, a lock that ExposureRestorer later releases. Any exception from the
 * platform call is printed and ignored, so the failure does not propagate to the caller.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;

class WhiteBalanceLocker implements V1ParameterOperator {
    final FaceVerifyFragment outer;

    WhiteBalanceLocker(FaceVerifyFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 camera) {
        try {
            parameters.setAutoWhiteBalanceLock(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
