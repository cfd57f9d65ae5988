package com.webank.mbank.wecamera.preview;

import com.webank.mbank.wecamera.config.Size;

/**
 * Stand-in for the vendor camera library's preview frame (the face-verification SDK can't be
 * had): the bytes and their size.
 */
public class Frame {
    private final byte[] data;
    private final Size previewSize;

    public Frame(byte[] data, Size previewSize) {
        this.data = data;
        this.previewSize = previewSize;
    }

    public byte[] data() {
        return data;
    }

    public Size previewSize() {
        return previewSize;
    }
}
