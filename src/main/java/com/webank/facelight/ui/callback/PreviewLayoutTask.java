/*
 * Applies the fragment's stored preview width and height to the preview view, reading them when
 * run rather than when created.
 */
package com.webank.facelight.ui.callback;

class PreviewLayoutTask implements Runnable {
    final FaceVerifyFragment outer;

    PreviewLayoutTask(FaceVerifyFragment fragment) {
        this.outer = fragment;
    }

    @Override
    public void run() {
        this.outer.previewView.setPreviewSize(this.outer.previewWidth, this.outer.previewHeight);
    }
}
