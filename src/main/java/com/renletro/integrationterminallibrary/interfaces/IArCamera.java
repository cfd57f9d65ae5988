/*
 * Camera operations the terminal implements. Capture calls take arrays from the caller and answer
 * an int, while idAuth compares two bitmaps and answers a double.
 */
package com.renletro.integrationterminallibrary.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The terminal's camera: capture, face comparison and liveness detection.
 */
public interface IArCamera {

    int takePhoto(byte[] pic1, byte[] pic2);

    int takeVideo(byte[] video);

    int set_pixes(byte[] pixes);

    int init(Context context);

    double idAuth(Bitmap idbmp, Bitmap bmp);

    int livedetect(Bitmap bmp, int action, int ratio, boolean smile);
}
