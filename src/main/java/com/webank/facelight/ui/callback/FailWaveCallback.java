/*
 * When the wave ending started by FailWaveTask finishes, this reports the native-process error
 * domain to the fragment behind the UploadCallback.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.ui.component.DynamicWave;

class FailWaveCallback implements DynamicWave.WaveEndListener {
    final FailWaveTask task;

    FailWaveCallback(FailWaveTask task) {
        this.task = task;
    }

    @Override
    public void onWaveEnd() {
        task.owner.owner.notifyError("WBFaceErrorDomainNativeProcess");
    }
}
