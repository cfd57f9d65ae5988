/*
 * Hands a blurred frame bitmap to the owning fragment's preview view and then shows it, wrapped as
 * a Runnable so the caller can post it to run later.
 */
package com.webank.facelight.ui.callback;

import android.graphics.Bitmap;

class BlurImageTask implements Runnable {
    final FaceVerifyFragment outer;

    final Bitmap blurBitmap;

    BlurImageTask(FaceVerifyFragment fragment, Bitmap bitmap) {
        this.outer = fragment;
        this.blurBitmap = bitmap;
    }

    @Override
    public void run() {
        this.outer.previewView.setBlurImageView(this.blurBitmap);
        this.outer.previewView.showBlurImage();
    }
}
