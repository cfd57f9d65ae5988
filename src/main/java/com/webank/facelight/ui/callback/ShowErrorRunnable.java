/*
 * Defers a call to access$5800 with a given string. That is the same entry point the compare tasks
 * use with their error-domain strings.
 */
package com.webank.facelight.ui.callback;

class ShowErrorRunnable implements Runnable {
    final FaceVerifyFragment fragment;
    final String message;

    ShowErrorRunnable(FaceVerifyFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        FaceVerifyFragment.access$5800(this.fragment, this.message);
    }
}
