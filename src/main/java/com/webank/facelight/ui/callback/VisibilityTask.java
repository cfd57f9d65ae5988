/*
 * Runnable that shows or removes the fragment's light mask view.
 */
package com.webank.facelight.ui.callback;

import android.view.View;

class VisibilityTask implements Runnable {
    final FaceVerifyFragment owner;
    final int visible;

    VisibilityTask(FaceVerifyFragment owner, int visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public void run() {
        // Any value other than View.VISIBLE, including INVISIBLE, removes the mask with GONE.
        if (visible == View.VISIBLE) {
            owner.lightMaskView.setVisibility(View.VISIBLE);
        } else {
            owner.lightMaskView.setVisibility(View.GONE);
        }
    }
}
