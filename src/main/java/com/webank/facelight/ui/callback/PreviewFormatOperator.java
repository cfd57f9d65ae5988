/*
 * Camera parameter step that sets the preview format to NV21. Every frame reaching the preview
 * callback then uses that byte layout, whatever the device's default format is.
 */
package com.webank.facelight.ui.callback;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;

class PreviewFormatOperator implements V1ParameterOperator {
    final FaceVerifyFragment fragment;

    PreviewFormatOperator(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 cameraV1) {
        parameters.setPreviewFormat(ImageFormat.NV21);
    }
}
