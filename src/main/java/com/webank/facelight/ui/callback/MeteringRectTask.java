/*
 * Runnable that passes a list of metering rectangles to the fragment. It logs the running thread's
 * name so the thread it was posted to can be checked.
 */
package com.webank.facelight.ui.callback;

import com.webank.normal.tools.WLogger;

import java.util.List;

class MeteringRectTask implements Runnable {
    final FaceVerifyFragment owner;
    final List rects;

    MeteringRectTask(FaceVerifyFragment owner, List rects) {
        this.owner = owner;
        this.rects = rects;
    }

    @Override
    public void run() {
        WLogger.e(FaceVerifyFragment.TAG, "onDrawRect setMeteringRect threadName=" + Thread.currentThread().getName());
        owner.setMeteringRects(rects);
    }
}
