/*
 * Posted to the UI thread by UploadCallback.onError for error ids it does not upload. It ends the
 * wave, and RetryWaveCallback then reports the error.
 */
package com.webank.facelight.ui.callback;

class RetryWaveTask implements Runnable {
    final UploadCallback owner;

    RetryWaveTask(UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.faceView.getDynamicWave().endWave(1000, new RetryWaveCallback(this));
    }
}
