package com.webank.mbank.wecamera.preview;

/**
 * Stand-in for the vendor camera library's frame callback (the face-verification SDK can't be
 * had).
 */
public interface WePreviewCallback {
    void arrive(Frame frame);
}
