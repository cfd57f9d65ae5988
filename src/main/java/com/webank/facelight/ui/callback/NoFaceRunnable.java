/*
 * Resets the live check when no face is seen, unless liveState is 2. It sets liveState to -1 and
 * pushes that state to the fragment and to the state view. It restarts the animation view, sets
 * app brightness to 255 and moves the verify status back to FINDFACE.
 */
package com.webank.facelight.ui.callback;

import android.view.View;

import com.tencent.youtufacelive.tools.YTUtils;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.normal.tools.WLogger;

class NoFaceRunnable implements Runnable {
    final NoFaceListener parent;

    NoFaceRunnable(NoFaceListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        WLogger.e(FaceVerifyFragment.TAG, "FaceLiveFragment onDetectNoFaceInFaceLive");
        // In state 2 the event is ignored, and the live flow is left as it is.
        if (this.parent.fragment.liveState != 2) {
            this.parent.fragment.animationView.setVisibility(View.INVISIBLE);
            this.parent.fragment.liveState = -1;
            // The same -1 value goes to both the fragment's handler and the state view, so they
            // stay in step.
            this.parent.fragment.updateLiveState(this.parent.fragment.liveState);
            this.parent.fragment.liveStateView.setState(this.parent.fragment.liveState);
            // The view is hidden while it is cancelled and shown again afterwards.
            this.parent.fragment.animationView.cancel();
            this.parent.fragment.animationView.setVisibility(View.VISIBLE);
            YTUtils.setAppBrightness(this.parent.fragment.getActivity(), 255);
            this.parent.fragment.faceVerifyStatus.setStatus(FaceVerifyStatus.Status.FINDFACE);
        }
    }
}
