/*
 * One eagerly built instance serves the whole process. Each setter replaces its field and nothing
 * here clears them, so values persist until they are overwritten. Only the photo has a getter in
 * this class.
 */
package com.renletro.cordova.pertraitbodycheck.in;

import android.graphics.Bitmap;

import java.util.List;

/**
 * What the body-check screens collect, kept for the plugin to read once they finish.
 */
public class CollectInfoInstance {
    private static final CollectInfoInstance instance = new CollectInfoInstance();

    private List<Bitmap> bodyBmps;
    private boolean bodySuccess;
    private boolean isgetData;
    /**
     * Base64 JPEG from PictureActivity, with no line breaks.
     */
    private String strPhotoBase64;

    public static CollectInfoInstance getInstance() {
        return instance;
    }

    public void setBodyBmps(List<Bitmap> bodyBmps) {
        this.bodyBmps = bodyBmps;
    }

    public void setBodySuccess(boolean bodySuccess) {
        this.bodySuccess = bodySuccess;
    }

    public void setIsgetData(boolean isgetData) {
        this.isgetData = isgetData;
    }

    public String getStrPhotoBase64() {
        return strPhotoBase64;
    }

    public void setStrPhotoBase64(String strPhotoBase64) {
        this.strPhotoBase64 = strPhotoBase64;
    }
}
