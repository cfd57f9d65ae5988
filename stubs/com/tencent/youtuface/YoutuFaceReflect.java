package com.tencent.youtuface;

import android.graphics.Bitmap;

/**
 * Stand-in for the liveness engine (the vendor's native engine can't be had): keeps the camera's
 * backed-up exposure; without the engine there is no best image.
 */
public class YoutuFaceReflect {
    private static final YoutuFaceReflect INSTANCE = new YoutuFaceReflect();
    private int isoBackup;

    public static YoutuFaceReflect getInstance() {
        return INSTANCE;
    }

    public void FRSetISObackup(int exposure) {
        this.isoBackup = exposure;
    }

    public float FRGetISObackup() {
        return isoBackup;
    }

    public Bitmap FRGetBestImg() {
        return null;
    }
}
