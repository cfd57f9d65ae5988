/*
 * Sets the preview wave colour to a given ARGB integer when it runs. The colour is fixed when the
 * runnable is created, so it applies whatever the colour mode is at run time.
 */
package com.webank.facelight.ui.callback;

class SetColorRunnable implements Runnable {
    final FaceVerifyFragment fragment;
    final int colorValue;

    SetColorRunnable(FaceVerifyFragment fragment, int colorValue) {
        this.fragment = fragment;
        this.colorValue = colorValue;
    }

    @Override
    public void run() {
        this.fragment.previewMask.getWave().setWaveColor(this.colorValue);
    }
}
