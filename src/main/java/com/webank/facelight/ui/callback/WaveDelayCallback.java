/*
 * When the wave ending started by WaveDelayTask finishes, this reports the native-process error
 * domain to the fragment behind the UploadCallback.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.ui.component.DynamicWave;

class WaveDelayCallback implements DynamicWave.WaveEndListener {
    final WaveDelayTask task;

    WaveDelayCallback(WaveDelayTask task) {
        this.task = task;
    }

    @Override
    public void onWaveEnd() {
        task.owner.owner.notifyError("WBFaceErrorDomainNativeProcess");
    }
}
