/*
 * Receives the "no face during live check" event and posts NoFaceRunnable to the UI thread. The
 * view and status changes in that runnable therefore run there, whichever thread reports the
 * event.
 */
package com.webank.facelight.ui.callback;

import com.webank.facelight.listerners.WbCloudFaceNoFaceListener;
import com.webank.normal.thread.ThreadOperate;

class NoFaceListener implements WbCloudFaceNoFaceListener {
    final FaceVerifyFragment fragment;

    NoFaceListener(FaceVerifyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDetectNoFaceInFaceLive() {
        ThreadOperate.runOnUiThread(new NoFaceRunnable(this));
    }
}
