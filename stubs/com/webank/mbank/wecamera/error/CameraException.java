package com.webank.mbank.wecamera.error;

/**
 * Stand-in for the vendor camera library's error (the face-verification SDK can't be had): a
 * code and a message.
 */
public class CameraException extends RuntimeException {
    private final int code;

    public CameraException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }

    public String message() {
        return getMessage();
    }
}
