/*
 * Background half of preview handling. PreviewCallback queues it for each frame, and it passes
 * that frame to access$4400 off the camera thread.
 */
package com.webank.facelight.ui.callback;

import com.webank.mbank.wecamera.preview.Frame;

class PreviewFrameTask implements Runnable {
    final PreviewCallback parent;
    final Frame frame;

    PreviewFrameTask(PreviewCallback parent, Frame frame) {
        this.parent = parent;
        this.frame = frame;
    }

    @Override
    public void run() {
        FaceVerifyFragment.access$4400(this.parent.fragment, this.frame);
    }
}
