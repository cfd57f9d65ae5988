/*
 * Face functions exposed through one shared ArCamera, each forwarding to static methods of
 * ZYDetector. init stores the context in a static field and returns the result of
 * ZYDetector.initDetector. idAuth, livedetect, faceFind and faceFindEX return their ZYDetector
 * call's result unchanged. getFaceRectPoints scales the detector's relative face rectangle to the
 * given bitmap and crops it.
 */
package com.renletro.integrationterminallibrary.instances;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.example.zydetector.ZYDetector;
import com.renletro.integrationterminallibrary.interfaces.IArCamera;

public class ArCamera implements IArCamera {

    public static final int ACTION_OPENMOUTH = 0;
    public static final int ACTION_BLINKEYES = 1;
    public static final int ACTION_SHAKEHEAD_LEFT = 2;
    public static final int ACTION_SHAKEHEAD_RIGHT = 3;

    private static Context mcontext;

    private static ArCamera arCamera = new ArCamera();

    public static ArCamera getInstance() {
        return arCamera;
    }

    @Override
    public int takePhoto(byte[] pic1, byte[] pic2) {
        return 0;
    }

    @Override
    public int takeVideo(byte[] video) {
        return 0;
    }

    @Override
    public int set_pixes(byte[] pixes) {
        return 0;
    }

    @Override
    public int init(Context context) {
        mcontext = context;
        return ZYDetector.initDetector(mcontext);
    }

    @Override
    public double idAuth(Bitmap idbmp, Bitmap bmp) {
        return ZYDetector.faceCompare(idbmp, bmp);
    }

    @Override
    public int livedetect(Bitmap bmp, int action, int ratio, boolean smile) {
        return ZYDetector.aliveDetect(bmp, action, ratio, smile);
    }

    public int faceFind(Bitmap bmp) {
        return ZYDetector.faceFind(bmp);
    }

    public int faceFindEX(Bitmap bmp, double clarityValue, double offsetValue, double faceValue, double slopeValue, double eyesThresh, double mouthThresh, double headUpThresh) {

        return ZYDetector.faceFindEx(bmp, clarityValue, offsetValue, faceValue, slopeValue, eyesThresh, mouthThresh, headUpThresh);
    }

    public Bitmap getFaceRectPoints(Bitmap bmp){
        double x, y, w, h;
        // relative face rectangle: x, y, width, height as fractions of the image size
        double []pts = ZYDetector.getFaceRectPoints();

        // For a 640x480 bitmap and pts of 0.25, 0.1, 0.5 and 0.6, this gives x 160, y 48, w 320
        // and h 288; the int casts below drop any fractions.
        x = bmp.getWidth()*pts[0];
        y = bmp.getHeight()*pts[1];
        w = bmp.getWidth()*pts[2];
        h = bmp.getHeight()*pts[3];
        Log.i("ArCamera", "FaceRectPoints = " + x + " " + y + " " + w + " " + h);
        return Bitmap.createBitmap(bmp, (int)x, (int)y, (int)w, (int)h);
    }
}
