/*
 * Applies the same tip text colour rule as the attached-only variant: "white" mode gives blue
 * text, any other mode gives white text. The difference is that it does not check whether the
 * fragment is attached, and it paints the wave with a fixed ARGB integer instead of a colour
 * resource.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.R;

class ApplyColorModeRunnable implements Runnable {
    final FaceVerifyFragment fragment;

    ApplyColorModeRunnable(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.sdkManager.getColorMode().equals("white")) {
            this.fragment.tipText.setTextColor(this.fragment.resolveColor(R.color.wbcf_sdk_base_blue));
        } else {
            this.fragment.tipText.setTextColor(this.fragment.resolveColor(R.color.wbcf_white));
        }
        this.fragment.previewMask.getWave().setWaveColor(-1275068417);
    }
}
