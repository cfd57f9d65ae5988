/*
 * Copies the opened camera's preview size, id, facing and orientation into the owning fragment and
 * the shared FaceVerifyConfig singleton, sets the display rotation, and then tells the fragment
 * the camera is ready. Once preview has started, it shows a success tip with code 0 through the
 * fragment.
 */
package com.webank.facelight.ui.callback;

import android.hardware.Camera;

import com.webank.facelight.Request.Param;
import com.webank.facelight.config.FaceVerifyConfig;
import com.webank.facelight.tools.FaceReporter;
import com.webank.mbank.wecamera.CameraAdapter;
import com.webank.mbank.wecamera.config.CameraConfig;
import com.webank.mbank.wecamera.hardware.CameraDevice;
import com.webank.mbank.wecamera.hardware.CameraV;
import com.webank.mbank.wecamera.hardware.v1.CameraV1;
import com.webank.normal.tools.WLogger;
import com.webank.record.WeMediaManager;

class CameraListener extends CameraAdapter {
    final FaceVerifyFragment owner;

    CameraListener(FaceVerifyFragment fragment) {
        super();
        this.owner = fragment;
    }

    @Override
    public void cameraOpened(CameraDevice cameraDevice, CameraV camera, CameraConfig cameraConfig) {
        super.cameraOpened(cameraDevice, camera, cameraConfig);

        WLogger.d(FaceVerifyFragment.TAG, "cameraOpened ,previewSize=" + cameraConfig.previewSize().toString());

        // Preview dimensions are stored on the fragment first, so the reporter, the size setter
        // and any later preview layout all read the same values.
        this.owner.previewWidth = cameraConfig.previewSize().getWidth();
        this.owner.previewHeight = cameraConfig.previewSize().getHeight();

        FaceReporter.getInstance().setPreviewSize(owner.previewWidth + " * " + owner.previewHeight);

        owner.previewSizeSetter.setPreviewSize(owner.previewWidth, owner.previewHeight);
        // Only in face-live mode is the camera cast to CameraV1 and its id taken. Otherwise
        // cameraId keeps whatever value the fragment already held when it is looked up below.
        if (FaceVerifyConfig.getInstance().useFaceLive()) {
            CameraV1 cameraV1 = (CameraV1) camera;
            this.owner.cameraId = cameraV1.cameraId();
            this.owner.checkCameraParameters(cameraV1.camera().getParameters());
        }
        // Facing and orientation come from the platform CameraInfo for cameraId, and that
        // orientation drives the display rotation set a few lines down.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.owner.cameraId, cameraInfo);
        this.owner.cameraFacing = cameraInfo.facing;
        this.owner.cameraOrientation = cameraInfo.orientation;
        WLogger.d(FaceVerifyFragment.TAG, "cameraInfo.orientation =" + cameraInfo.orientation);
        this.owner.setCameraDisplayOrientation(((CameraV1) camera).camera(), this.owner.cameraOrientation);
        // Camera facing is always recorded as 1, while the facing actually reported by CameraInfo
        // goes into the current-facing field.
        FaceVerifyConfig.getInstance().setCameraFacing(1);
        FaceVerifyConfig.getInstance().setCurCameraFacing(this.owner.cameraFacing);
        FaceVerifyConfig.getInstance().setCameraOrientation(this.owner.cameraOrientation);
        int tag = FaceVerifyConfig.getInstance().getTag();
        WLogger.d(FaceVerifyFragment.TAG, "cameraOpened ,tag=" + tag);
        this.owner.previewContainer.setTag(tag);
        // Tag 7 selects a rotation of 90. Every other tag value selects 270.
        if (tag == 7) {
            WLogger.d(FaceVerifyFragment.TAG, "ROTATE 90");
            Param.setRolateInfo(String.valueOf(90));
        } else {
            WLogger.d(FaceVerifyFragment.TAG, "ROTATE 270");
            Param.setRolateInfo(String.valueOf(270));
        }

        // onCameraReady runs only after size, orientation and rotation state are all set, so
        // anything it starts sees the final values.
        this.owner.onCameraReady();

        // The H.264 output path is fetched only when MediaCodec recording is enabled. Otherwise
        // h264Path is left as it was.
        if (FaceVerifyConfig.getInstance().useMediaCodec()) {
            owner.h264Path = WeMediaManager.getInstance().getH264Path();
        }

    }

    @Override
    public void previewAfterStart(CameraDevice cameraDevice) {
        super.previewAfterStart(cameraDevice);
        this.owner.tipView.setCode(0);
        this.owner.tipView.setMessage("success");
        this.owner.showTip(this.owner.tipView);
    }
}
