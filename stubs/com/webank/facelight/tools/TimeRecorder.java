package com.webank.facelight.tools;

/**
 * Stand-in for the face-verification SDK's time recorder (the vendor SDK can't be had): keeps
 * when the compare upload ended.
 */
public class TimeRecorder {
    private static final TimeRecorder INSTANCE = new TimeRecorder();
    private long uploadEndTime;

    public static TimeRecorder getInstance() {
        return INSTANCE;
    }

    public void setUploadEndTime(long time) {
        this.uploadEndTime = time;
    }
}
