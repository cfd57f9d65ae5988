/*
 * Quits the preview thread and clears its handler, which makes MaskStateListener skip the
 * capture-start message; the previewThread reference itself stays set.
 */
package com.webank.facelight.ui.callback;

class QuitThreadTask implements Runnable {
    final FaceVerifyFragment owner;

    QuitThreadTask(FaceVerifyFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.previewThread != null) {
            owner.previewThread.quit();
            owner.previewHandler = null;
        }
    }
}
