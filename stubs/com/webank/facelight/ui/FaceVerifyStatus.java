package com.webank.facelight.ui;

/**
 * Stand-in for the face-verification SDK's step tracker (the vendor SDK can't be had): the step
 * the verification is in.
 */
public class FaceVerifyStatus {
    public enum Status {
        FINDFACE, FACELIVE, UPLOAD, FINISHED
    }

    private Status status = Status.FINDFACE;

    public void setStatus(Status status) {
        this.status = status;
    }
}
