/*
 * Once the wave ending started by RetryWaveTask finishes, this reports the native-process error
 * domain to the fragment behind the UploadCallback.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.ui.component.DynamicWave;

class RetryWaveCallback implements DynamicWave.WaveEndListener {
    final RetryWaveTask task;

    RetryWaveCallback(RetryWaveTask task) {
        this.task = task;
    }

    @Override
    public void onWaveEnd() {
        task.owner.owner.notifyError("WBFaceErrorDomainNativeProcess");
    }
}
