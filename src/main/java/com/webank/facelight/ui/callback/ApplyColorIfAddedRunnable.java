/*
 * Sets the tip text colour from the SDK colour mode and makes the preview wave the base blue
 * resource colour. All of this runs only while the fragment is still attached.
 */
package com.webank.facelight.ui.callback;

import android.content.res.Resources;

import com.webank.facelight.R;
import com.webank.facelight.ui.component.DynamicWave;

class ApplyColorIfAddedRunnable implements Runnable {
    final FaceVerifyFragment fragment;

    ApplyColorIfAddedRunnable(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A detached fragment cannot resolve resources, and getResources() would throw there, so
        // the whole update is skipped.
        if (this.fragment.isAdded()) {
            // Only the exact mode "white" gives blue tip text; every other mode gives white text.
            // A null colour mode would throw here.
            if (this.fragment.sdkManager.getColorMode().equals("white")) {
                this.fragment.tipText.setTextColor(this.fragment.resolveColor(R.color.wbcf_sdk_base_blue));
            } else {
                this.fragment.tipText.setTextColor(this.fragment.resolveColor(R.color.wbcf_white));
            }
            DynamicWave dynamicWave = this.fragment.previewMask.getWave();
            Resources resources = this.fragment.getResources();
            dynamicWave.setWaveColor(resources.getColor(R.color.wbcf_sdk_base_blue));
        }
    }
}
