/*
 * V2 counterpart of the compare upload callback, with the same flow. Both success and failure
 * record the upload end time and finish the progress bar, passing 1000. The V2 success or failure
 * task then runs when that animation completes. The token is kept for the success task, which
 * passes it on when the server reports code "0".
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.Request.GetFaceCompareResultReflectMode;
import com.webank.facelight.tools.TimeRecorder;
import com.webank.mbank.wehttp.WeReq;

import java.io.IOException;

class CompareResultCallbackV2 implements WeReq.WeCallback {
    final FaceVerifyFragment fragment;
    /**
     * Used only by CompareSuccessTaskV2 on the success path.
     */
    final String token;

    CompareResultCallbackV2(FaceVerifyFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onStart(WeReq weReq) {

    }

    public void handleResponse(WeReq weReq, GetFaceCompareResultReflectMode.GetResultReflectModeResponse getResultReflectModeResponse) {
        TimeRecorder.getInstance().setUploadEndTime(System.currentTimeMillis());
        // The response is not checked here; null and missing-result cases are handled in
        // CompareSuccessTaskV2 after the animation.
        this.fragment.previewMask.getProgress().finishProgress(1000, new CompareSuccessTaskV2(this, getResultReflectModeResponse));
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onFailed(WeReq weReq, int code, int errorCode, String msg, IOException ex) {
        TimeRecorder.getInstance().setUploadEndTime(System.currentTimeMillis());
        // The HTTP code and the IOException are dropped; only errorCode and msg reach the failure
        // task.
        this.fragment.previewMask.getProgress().finishProgress(1000, new CompareFailedTaskV2(this, msg, errorCode));
    }

    @Override
    public void onSuccess(WeReq weReq, Object response) {
        // The unchecked cast throws if the library delivers a different type; null passes through.
        handleResponse(weReq, (GetFaceCompareResultReflectMode.GetResultReflectModeResponse) response);
    }
}
