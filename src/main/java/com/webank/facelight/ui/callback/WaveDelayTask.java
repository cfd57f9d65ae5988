/*
 * Posted by UploadCallback.onUpload when no best image is found. It calls endWave with 1000, and
 * WaveDelayCallback then reports the error.
 */
package com.webank.facelight.ui.callback;

class WaveDelayTask implements Runnable {
    final UploadCallback owner;

    WaveDelayTask(UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.faceView.getDynamicWave().endWave(1000, new WaveDelayCallback(this));
    }
}
