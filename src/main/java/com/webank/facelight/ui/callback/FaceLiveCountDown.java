/*
 * Countdown used before the live check. Ticks do nothing. When the time runs out, it sets the tip
 * text to the in-verify string and moves the verify status to FACELIVE.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.R;
import com.webank.facelight.tools.VerifyCountDownTimer;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.normal.tools.WLogger;

class FaceLiveCountDown extends VerifyCountDownTimer {
    final FaceVerifyFragment fragment;

    FaceLiveCountDown(FaceVerifyFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The text is set before the status changes, so the tip already matches the new stage when
        // FACELIVE handling starts.
        this.fragment.tipText.setText(R.string.wbcf_in_verify);
        WLogger.d(FaceVerifyFragment.TAG, "countDown FINISH, goning to facelive");
        this.fragment.faceVerifyStatus.setStatus(FaceVerifyStatus.Status.FACELIVE);
    }
}
