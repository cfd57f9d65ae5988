package com.webank.facelight.tools;

/**
 * Stand-in for the face-verification SDK's reporter (the vendor SDK can't be had): keeps the
 * camera preview size that would be reported.
 */
public class FaceReporter {
    private static final FaceReporter INSTANCE = new FaceReporter();
    private String previewSize;

    public static FaceReporter getInstance() {
        return INSTANCE;
    }

    public void setPreviewSize(String previewSize) {
        this.previewSize = previewSize;
    }
}
