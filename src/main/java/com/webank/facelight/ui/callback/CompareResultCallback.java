/*
 * Receives the HTTP result of the compare upload. Both success and failure first record the upload
 * end time. Both then ask the preview mask's progress bar to finish, passing 1000 and a task to
 * run when it does. CompareSuccessTask or CompareFailedTask only acts once that animation
 * completes. The token is held here for the success task to use.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.Request.GetFaceCompareResultReflectMode;
import com.webank.facelight.tools.TimeRecorder;
import com.webank.mbank.wehttp.WeReq;

import java.io.IOException;

class CompareResultCallback implements WeReq.WeCallback {
    final FaceVerifyFragment fragment;
    /**
     * Read by CompareSuccessTask and passed on when the server returns code "0".
     */
    final String token;

    CompareResultCallback(FaceVerifyFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onStart(WeReq weReq) {

    }

    public void handleResponse(WeReq weReq, GetFaceCompareResultReflectMode.GetResultReflectModeResponse getResultReflectModeResponse) {
        TimeRecorder.getInstance().setUploadEndTime(System.currentTimeMillis());
        // The response is not inspected here; all checks, including a null response, happen in
        // CompareSuccessTask.
        this.fragment.previewMask.getProgress().finishProgress(1000, new CompareSuccessTask(this, getResultReflectModeResponse));
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onFailed(WeReq weReq, int code, int errorCode, String msg, IOException ex) {
        TimeRecorder.getInstance().setUploadEndTime(System.currentTimeMillis());
        // Only the message and errorCode travel on. The HTTP code and the IOException are not
        // used.
        this.fragment.previewMask.getProgress().finishProgress(1000, new CompareFailedTask(this, msg, errorCode));
    }

    @Override
    public void onSuccess(WeReq weReq, Object response) {
        // A response of another type would throw ClassCastException here. A null response is
        // passed through and handled by the success task.
        handleResponse(weReq, (GetFaceCompareResultReflectMode.GetResultReflectModeResponse) response);
    }
}
