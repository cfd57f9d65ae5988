/*
 * Finds at most one face in a bitmap with Android's FaceDetector and turns it into a square box
 * built from the eye midpoint and eye distance. It also draws stroked boxes onto bitmaps, either
 * in place or on a mutable copy that is handed to FileUtil.saveBitmap.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.algorithms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionUtil {
    private static final String TAG = FaceDetectionUtil.class
            .getSimpleName();

    public static List<DetectedRect> DetectAndroid(Bitmap img) {
        List<DetectedRect> rects = new ArrayList<DetectedRect>();
        // start to detect the face
        Face[] faces = new Face[1];
        // The array length and the detector's face limit are both 1, so the returned list holds
        // zero or one box.
        FaceDetector fd = new FaceDetector(img.getWidth(), img.getHeight(), 1);
        int detectedFaceCount = fd.findFaces(img, faces);
        for (int i = 0; i < detectedFaceCount; i++) {
            Face curFace = faces[i];
            PointF midPointF = new PointF();
            curFace.getMidPoint(midPointF);
            float eyesdistance = curFace.eyesDistance();
            DetectedRect rect = new DetectedRect();
            // The box is a square with sides of 2.5 eye distances, centred on the eye midpoint and
            // then shifted down by half an eye distance; a midpoint of (100,80) and a distance of
            // 40 give (50,50,150,150).
            rect.rect = new Rect((int) (midPointF.x - (float) 1.25 * eyesdistance),
                    (int) (midPointF.y - (float) 1.25 * eyesdistance + 0.5 * eyesdistance),
                    (int) (midPointF.x + (float) 1.25 * eyesdistance),
                    (int) (midPointF.y + (float) 1.25 * eyesdistance + 0.5 * eyesdistance));
            rects.add(rect);
        }
        return rects;
    }

    public static void DrawRectsOnBitmap(Bitmap img, List<Rect> rects) {
        int[] colors = {Color.BLUE, Color.CYAN, Color.RED, Color.YELLOW, Color.GREEN, Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.MAGENTA, Color.TRANSPARENT, Color.WHITE};
        int rectCount = rects.size();
        // Draws into img itself, so the caller's bitmap must be mutable.
        Canvas c = new Canvas(img);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10);
        for (int i = 0; i < rectCount; i++) {
            // Colours cycle through the 12 entries, so the thirteenth rect (i=12) is blue again.
            p.setColor(colors[i % colors.length]);
            Rect curRect = rects.get(i);
            c.drawRect(curRect, p);
        }
    }

    public static void DrawRectOnBitmapWithColor(Bitmap img, Rect r, int color) {
        if (r == null) return;
        Canvas c = new Canvas(img);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(10);
        c.drawRect(r, p);
    }

    public static void DrawAndSave(Bitmap img, Rect r, int color) {
        // Drawing on a mutable copy leaves the caller's bitmap unchanged.
        Bitmap imgCopy =
                img.copy(img.getConfig(), true);
        DrawRectOnBitmapWithColor(imgCopy, r, color);
        FileUtil.saveBitmap(imgCopy);

    }

}
