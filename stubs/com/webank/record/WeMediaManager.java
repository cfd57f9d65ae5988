package com.webank.record;

/**
 * Stand-in for the vendor's video recorder (the face-verification SDK can't be had): it records
 * nothing, so there is no H.264 file.
 */
public class WeMediaManager {
    private static final WeMediaManager INSTANCE = new WeMediaManager();
    private String h264Path;

    public static WeMediaManager getInstance() {
        return INSTANCE;
    }

    public String getH264Path() {
        return h264Path;
    }

    public void onPreviewFrame(byte[] data, int width, int height) {
    }

    public void stop(boolean discard) {
    }
}
