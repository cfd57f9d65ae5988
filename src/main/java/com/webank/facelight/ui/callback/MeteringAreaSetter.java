/*
 * Applies the fragment's current meteringAreas list to the camera parameters, read when the
 * operator runs, so metering follows whatever areas the fragment last stored.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;

class MeteringAreaSetter implements V1ParameterOperator {
    final FaceVerifyFragment outer;

    MeteringAreaSetter(FaceVerifyFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 camera) {
        parameters.setMeteringAreas(this.outer.meteringAreas);
    }
}
