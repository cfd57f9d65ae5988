/*
 * Handles the hardware back key during face verification. On key release it ends the flow and
 * reports a user-cancel failure to the result listener, if one is registered. It then stops the
 * live animation when liveState is 0 and finishes the host activity.
 */
package com.webank.facelight.ui.callback;

import android.view.KeyEvent;
import android.view.View;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.ui.FaceVerifyStatus;

class BackKeyListener implements View.OnKeyListener {
    final FaceVerifyFragment fragment;

    BackKeyListener(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the release of the back key acts. The key-down half and every other key return
        // false, so other handlers still see them.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            // Status is set to FINISHED before anything else so other parts of the fragment that
            // read it stop the flow.
            this.fragment.faceVerifyStatus.setStatus(FaceVerifyStatus.Status.FINISHED);
            this.fragment.sdkManager.setIsFinishedVerify(true);
            if (this.fragment.sdkManager.getWbFaceVerifyResultListener() != null) {
                WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                wbFaceVerifyResult.setIsSuccess(false);
                wbFaceVerifyResult.setSign(null);
                WbFaceError wbFaceError = new WbFaceError();
                wbFaceError.setDomain("WBFaceErrorDomainNativeProcess");
                wbFaceError.setCode("41000");
                wbFaceError.setDesc("用户取消");
                wbFaceError.setReason("手机返回键：用户验证中取消");
                wbFaceVerifyResult.setError(wbFaceError);
                this.fragment.sdkManager.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);
            }
            // The animation view is cancelled only in live state 0; other states leave it running.
            if (this.fragment.liveState == 0) {
                this.fragment.animationView.cancel();
            }
            if (this.fragment.getActivity() != null) {
                this.fragment.getActivity().finish();
                return true;
            }
            // The event is consumed even when the fragment has no activity left to finish.
            return true;
        }
        return false;
    }
}
