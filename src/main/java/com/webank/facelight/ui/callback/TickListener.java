/*
 * Forwards each tick from the preview mask to the preview thread's setIndex. The logs label the
 * second and third values dur and unit, but they are passed on unchanged as rotation and seq.
 */
package com.webank.facelight.ui.callback;

import android.util.Log;

import com.tencent.youtufacelive.YTPreviewMask;

class TickListener implements YTPreviewMask.TickCallback {
    final FaceVerifyFragment owner;

    TickListener(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTick(int index, int rotation, int seq) {
        Log.e(FaceVerifyFragment.TAG, "onTick index=" + index);
        Log.e(FaceVerifyFragment.TAG, "onTick dur=" + rotation);
        Log.e(FaceVerifyFragment.TAG, "onTick unit=" + seq);
        owner.previewThread.setIndex(index, rotation, seq);
    }
}
