/*
 * Handles each camera preview frame. The frame first goes to access$3900 on the calling thread.
 * Its data and preview size are then fed to WeMediaManager. Finally a PreviewFrameTask is queued
 * on a background thread, which passes the same frame to access$4400.
 */
package com.webank.facelight.ui.callback;

import com.webank.mbank.wecamera.preview.Frame;
import com.webank.mbank.wecamera.preview.WePreviewCallback;
import com.webank.normal.thread.ThreadOperate;
import com.webank.record.WeMediaManager;

class PreviewCallback implements WePreviewCallback {
    final FaceVerifyFragment fragment;


    PreviewCallback(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void arrive(Frame frame) {
        FaceVerifyFragment.access$3900(this.fragment, frame);
        // Width and height come from the frame's own preview size, so the media manager reads the
        // byte data with the matching dimensions.
        WeMediaManager.getInstance().onPreviewFrame(frame.data(), frame.previewSize().width, frame.previewSize().height);
        // The background task keeps a reference to the same Frame object rather than its own copy
        // of the data.
        ThreadOperate.runOnSubThread(new PreviewFrameTask(this, frame));
    }
}
