/*
 * Sets the fragment's tip text view to a fixed string resource id, wrapped as a Runnable so the
 * change can be posted to run later.
 */
package com.webank.facelight.ui.callback;

class SetTextTask implements Runnable {
    final FaceVerifyFragment outer;

    final int textResId;

    SetTextTask(FaceVerifyFragment fragment, int resId) {
        this.outer = fragment;
        this.textResId = resId;
    }

    @Override
    public void run() {
        this.outer.tipTextView.setText(this.textResId);
    }
}
