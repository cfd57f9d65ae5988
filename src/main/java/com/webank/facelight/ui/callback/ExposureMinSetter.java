/*
 * Saves the current exposure compensation into a backup slot on the face library singleton, then
 * drives compensation down to the camera's minimum. ExposureRestorer reads the same slot back to
 * undo this.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.tencent.youtuface.YoutuFaceReflect;
import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;
import com.webank.normal.tools.WLogger;

class ExposureMinSetter implements V1ParameterOperator {
    final FaceVerifyFragment outer;

    ExposureMinSetter(FaceVerifyFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 camera) {
        // Defaults to 0, so if reading the current value throws, 0 is what gets backed up.
        int exposureCompensation = 0;
        try {
            exposureCompensation = parameters.getExposureCompensation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        YoutuFaceReflect.getInstance().FRSetISObackup(exposureCompensation);
        // The minimum is a step count from the platform, for example -12 on a range of -12 to 12,
        // which gives the darkest preview allowed.
        int minExposureCompensation = parameters.getMinExposureCompensation();
        parameters.setExposureCompensation(minExposureCompensation);
        WLogger.d(FaceVerifyFragment.TAG, "CameraPreview,MinExposureCompensation=" + minExposureCompensation);
    }
}
