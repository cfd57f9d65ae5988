/*
 * Camera parameter step that focuses on the head outline. When the device reports at least one
 * focus area, it sets a single focus area. That area is the border rectangle from HeadBorderView
 * for the fragment's activity, with weight 900.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.webank.facelight.ui.component.HeadBorderView;
import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.mbank.wecamera.hardware.v1.V1ParameterOperator;
import com.webank.normal.tools.WLogger;

import java.util.ArrayList;
import java.util.List;

class FocusAreaOperator implements V1ParameterOperator {
    final FaceVerifyFragment fragment;

    FocusAreaOperator(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void operate(Camera.Parameters parameters, CameraV1 cameraV1) {
        // A maximum of 0 means focus areas are unsupported, and the parameters are left untouched.
        if (parameters.getMaxNumFocusAreas() > 0) {
            WLogger.d(FaceVerifyFragment.TAG, "camera support set FocusAreas");
            List<Camera.Area> focusArea = new ArrayList<>();
            // Camera.Area weights run from 1 to 1000; 900 is inside that range.
            focusArea.add(new Camera.Area(HeadBorderView.getBorderRect(this.fragment.getActivity()), 900));
            parameters.setFocusAreas(focusArea);
        }
    }
}
