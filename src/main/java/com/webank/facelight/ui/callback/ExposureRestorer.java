/*
 * Undoes ExposureMinSetter by reading the backed-up compensation from the face library singleton,
 * truncating it to int and writing it back. It also releases the white balance lock set by
 * WhiteBalanceLocker.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.tencent.youtuface.YoutuFaceReflect;
import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;

class ExposureRestorer implements V1ParameterOperator {
    final FaceVerifyFragment outer;

    ExposureRestorer(FaceVerifyFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 camera) {
        float exposureCompensation = YoutuFaceReflect.getInstance().FRGetISObackup();
        // The cast truncates toward zero, so 2.0 becomes 2 and -1.7 becomes -1.
        int restoredCompensation = (int) exposureCompensation;
        // If setting compensation throws, the white balance unlock is skipped, and the exception
        // is printed and swallowed.
        try {
            parameters.setExposureCompensation(restoredCompensation);
            parameters.setAutoWhiteBalanceLock(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
