/*
 * Receives the final liveness result from the preview handler thread, either as upload data or as
 * an error id. Both paths record the result in VerifyRecorder, try to fetch the best face image
 * and save it, and set the fragment's shared result fields. Both then finish by stopping and
 * releasing capture. Upload data, and errors from a fixed set of ids, set uploadReady and may move
 * the status to UPLOAD. Other outcomes end the wave on the UI thread and report an error.
 */
package com.webank.facelight.ui.callback;

import android.graphics.Bitmap;

import com.tencent.youtuface.DataPack;
import com.tencent.youtuface.YoutuFaceReflect;
import com.tencent.youtufacelive.YTPreviewHandlerThread;
import com.webank.facelight.tools.VerifyRecorder;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.normal.thread.ThreadOperate;
import com.webank.normal.tools.WLogger;

class UploadCallback implements YTPreviewHandlerThread.IUploadListener {

    final FaceVerifyFragment owner;

    UploadCallback(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int errid, String error) {
        VerifyRecorder.getInstance().setLiveResult(String.valueOf(errid));
        // Maps each known id to a user message and an error code. For an unlisted id, both fields
        // keep whatever values they held before.
        switch (errid) {
            case -1490:
                owner.errorMessage = "请勿移动人脸，保持正脸对框";
                owner.errorCode = "AG_TIME_MISMATCH";
                break;
            case -1491:
                owner.errorMessage = "未找到人脸";
                owner.errorCode = "AG_NO_FACE";
                break;
            case -1492:
                owner.errorMessage = "运行资源不足，请清理重试";
                owner.errorCode = "AG_NO_FRAMES";
                break;
            case -1493:
                owner.errorMessage = "运行资源不足，请清理重试";
                owner.errorCode = "AG_NO_FRAMES";
                break;
            case -1494:
                owner.errorMessage = "相机参数设置失败";
                owner.errorCode = "AG_DELAY_ERROR";
                break;
            case -1495:
                owner.errorMessage = "请勿移动人脸，保持正脸对框";
                owner.errorCode = "AG_FACE_OUTOFSCREEN_C";
                break;
            case -1496:
                owner.errorMessage = "网络开小差了，请重试";
                owner.errorCode = "AG_GROUNDTRUTH_BUG";
                break;
            case -1497:
                owner.errorMessage = "疑似攻击行为";
                owner.errorCode = "AG_INTENSITY_ERROR";
                break;
            case -1498:
                owner.errorMessage = "疑似攻击行为";
                owner.errorCode = "AG_HIGH_COLORTIME";
                break;
            case -1450:
                owner.errorMessage = "光线太强，请到室内识别";
                owner.errorCode = "AG_HIGH_LIGHT";
                break;
            default:
                break;
        }

        VerifyRecorder.getInstance().setLiveEndTime(System.currentTimeMillis());
        owner.resultCode = 41009 + "";
        // The numeric id is appended, so -1491 yields the errorCode "AG_NO_FACE,-1491".
        owner.errorCode += "," + String.valueOf(errid);
        Bitmap bestImage = null;
        try {
            bestImage = YoutuFaceReflect.getInstance().FRGetBestImg();
        } catch (Exception e) {
            e.printStackTrace();
            WLogger.e(FaceVerifyFragment.TAG, "FRGetBestImg error:" + e.getMessage());
        }
        // A missing image overrides the result code, message and error code set above, and it ends
        // the wave with a failure report.
        if (bestImage == null) {
            // 没有获取到最佳照片
            WLogger.e(FaceVerifyFragment.TAG, "light diff GetResultImage null");
            owner.resultCode = 41005 + "";
            owner.errorMessage = "请勿晃动人脸，保持姿势";
            owner.errorCode = "未取到最佳照片";
            ThreadOperate.runOnUiThread(new FailWaveTask(this));
        } else {
            WLogger.d(FaceVerifyFragment.TAG, "light diff GetResultImage success");
            owner.saveBestImage(bestImage);
        }

        // For these five ids, the error text is stored as uploadData and the flow can still reach
        // UPLOAD. Every other id ends the wave and reports an error.
        if (errid == -1490 || errid == -1492 || errid == -1497 || errid == -1498 || errid == -1450) {
            owner.uploadReady = true;
            owner.uploadData = error;
            if (owner.canUpload()) {
                WLogger.d(FaceVerifyFragment.TAG, "onUpload end go to upload");
                owner.statusManager.changeStatus(FaceVerifyStatus.Status.UPLOAD);
            }
        } else {
            ThreadOperate.runOnUiThread(new RetryWaveTask(this));
        }
        // Capture is stopped and then released on every path, after the result fields have been
        // set.
        owner.stopCapture();
        owner.releaseCapture();
    }

    @Override
    public void onUpload(String data, DataPack dataPack) {
        VerifyRecorder.getInstance().setLiveResult("0");
        owner.uploadData = data;
        // The length is read directly from the data, so the data must not be null here.
        VerifyRecorder.getInstance().setUploadDataLength(owner.uploadData.length());
        owner.uploadReady = true;

        Bitmap bestImage = null;
        try {
            bestImage = YoutuFaceReflect.getInstance().FRGetBestImg();
        } catch (Exception e) {
            e.printStackTrace();
            WLogger.e(FaceVerifyFragment.TAG, "FRGetBestImg error:" + e.getMessage());
        }
        if (bestImage == null) {
            // 没有获取到最佳照片
            WLogger.e(FaceVerifyFragment.TAG, "light diff GetResultImage null");
            owner.resultCode = 41005 + "";
            owner.errorMessage = "请勿晃动人脸，保持姿势";
            owner.errorCode = "未取到最佳照片";
            // Unlike onError, a missing image here leaves uploadReady set, so the canUpload check
            // below still runs.
            ThreadOperate.runOnUiThread(new WaveDelayTask(this));
        } else {
            WLogger.d(FaceVerifyFragment.TAG, "light diff GetResultImage success");
            owner.saveBestImage(bestImage);
        }
        VerifyRecorder.getInstance().setLiveEndTime(System.currentTimeMillis());
        if (owner.canUpload()) {
            WLogger.d(FaceVerifyFragment.TAG, "onUpload end go to upload");
            owner.statusManager.changeStatus(FaceVerifyStatus.Status.UPLOAD);
        }
        owner.stopCapture();
        owner.releaseCapture();
    }
}
