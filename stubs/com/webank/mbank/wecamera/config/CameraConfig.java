package com.webank.mbank.wecamera.config;

/**
 * Stand-in for the vendor camera library's chosen settings (the face-verification SDK can't be
 * had): the preview size.
 */
public class CameraConfig {
    private final Size previewSize;

    public CameraConfig(Size previewSize) {
        this.previewSize = previewSize;
    }

    public Size previewSize() {
        return previewSize;
    }
}
