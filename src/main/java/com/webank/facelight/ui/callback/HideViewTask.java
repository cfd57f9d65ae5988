/*
 * Runnable that removes the fragment's prompt view from layout; unlike INVISIBLE, GONE also frees
 * the space the view took.
 */
package com.webank.facelight.ui.callback;

import android.view.View;

class HideViewTask implements Runnable {
    final FaceVerifyFragment owner;

    HideViewTask(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.promptView.setVisibility(View.GONE);
    }
}
