/*
 * Runnable that holds a color value and applies it to the fragment's prompt text when run.
 */
package com.webank.facelight.ui.callback;

class TextColorTask implements Runnable {
    final FaceVerifyFragment owner;
    final int color;

    TextColorTask(FaceVerifyFragment owner, int color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run() {
        owner.promptText.setTextColor(color);
    }
}
