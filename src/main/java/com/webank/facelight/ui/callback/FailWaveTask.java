/*
 * Runs on the UI thread, where it calls endWave with 1000 and a FailWaveCallback that reports the
 * error once the wave ends.
 */
package com.webank.facelight.ui.callback;

class FailWaveTask implements Runnable {
    final UploadCallback owner;

    FailWaveTask(UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.faceView.getDynamicWave().endWave(1000, new FailWaveCallback(this));
    }
}
