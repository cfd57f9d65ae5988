/*
 * Receives camera-parameter callbacks from the preview handler thread and passes the crop
 * rectangle to the fragment for metering, while the no-face callback only logs.
 */
package com.webank.facelight.ui.callback;

import android.graphics.Rect;

import com.tencent.youtufacelive.YTPreviewHandlerThread;
import com.webank.normal.tools.WLogger;

class CameraParamListener implements YTPreviewHandlerThread.ISetCameraParameterListener {

    final FaceVerifyFragment owner;

    CameraParamListener(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSetMeteringAreas(final Rect cam_crop_rect, float points_length, float rotation, float initLevels) {

        WLogger.e(FaceVerifyFragment.TAG, "onDrawRect threadName=" + Thread.currentThread().getName());
        owner.drawMeteringRect(cam_crop_rect);
    }

    @Override
    public void onNoFace() {
        WLogger.e(FaceVerifyFragment.TAG, "onDrawRect no face ,threadName=" + Thread.currentThread().getName());
    }
}
