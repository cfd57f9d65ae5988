package com.webank.facelight.tools;

/**
 * Stand-in for the face-verification SDK's verification recorder (the vendor SDK can't be had):
 * keeps the liveness step's times, result and upload size.
 */
public class VerifyRecorder {
    private static final VerifyRecorder INSTANCE = new VerifyRecorder();
    private long prepareTime;
    private long defenseStartTime;
    private long waveStartTime;
    private long liveEndTime;
    private String liveResult;
    private int uploadDataLength;

    public static VerifyRecorder getInstance() {
        return INSTANCE;
    }

    public void setPrepareTime(long time) {
        this.prepareTime = time;
    }

    public void setDefenseStartTime(long time) {
        this.defenseStartTime = time;
    }

    public void setWaveStartTime(long time) {
        this.waveStartTime = time;
    }

    public void setLiveEndTime(long time) {
        this.liveEndTime = time;
    }

    public void setLiveResult(String liveResult) {
        this.liveResult = liveResult;
    }

    public void setUploadDataLength(int length) {
        this.uploadDataLength = length;
    }
}
