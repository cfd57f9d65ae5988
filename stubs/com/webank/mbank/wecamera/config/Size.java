package com.webank.mbank.wecamera.config;

/**
 * Stand-in for the vendor camera library's size (the face-verification SDK can't be had).
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
