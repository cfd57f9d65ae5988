/*
 * Stand-in for the ZY face engine (com.example.zydetector.ZYDetector), a native vendor library that
 * can't be had here. It keeps the calls the app makes and works each answer out from the bitmap it
 * is given with plain pixel arithmetic: the face is the box of skin-coloured pixels, its features
 * (eyes, mouth) the groups of dark pixels inside that box.
 */
package com.example.zydetector;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayDeque;

public class ZYDetector {
    /** Width that images are scaled to before they are looked at. */
    private static final int SCAN_WIDTH = 96;

    private static boolean initialized;
    /** The last face found: x, y, width, height as fractions of the image size. */
    private static double[] faceRect = {0, 0, 0, 0};

    /** Liveness state of the action under way. */
    private static long actionStart;
    private static Face actionBase;
    private static float smallestLargestFeature;
    private static int mostFeatures;

    /** A face as found in one image, in scaled-image pixels. */
    private static class Face {
        int left, top, right, bottom;
        int scanWidth, scanHeight;
        /** Dark pixel groups inside the face, and the area of the largest as a share of the face. */
        int features;
        float largestFeature;

        float width() {
            return right - left + 1;
        }

        float centerX() {
            return (left + right) / 2f;
        }

        float centerY() {
            return (top + bottom) / 2f;
        }
    }

    /** 1 when the engine is ready, -5 when it can't start (no context). */
    public static int initDetector(Context context) {
        initialized = context != null;
        return initialized ? 1 : -5;
    }

    /** Number of faces seen (0 or 1); remembers the face for getFaceRectPoints. */
    public static int faceFind(Bitmap bmp) {
        return find(bmp) == null ? 0 : 1;
    }

    /**
     * 17 when a face fit to capture is seen: found (else 0), its centre within offsetValue of the
     * image centre (else 1), big enough (else 2) and with its features showing (else 3). The other
     * thresholds belong to the native engine's measures, which this stand-in doesn't make.
     */
    public static int faceFindEx(Bitmap bmp, double clarityValue, double offsetValue, double faceValue,
                                 double slopeValue, double eyesThresh, double mouthThresh, double headUpThresh) {
        Face face = find(bmp);
        if (face == null) {
            return 0;
        }
        double dx = face.centerX() / face.scanWidth - 0.5;
        double dy = face.centerY() / face.scanHeight - 0.5;
        if (Math.abs(dx) > offsetValue / 2 || Math.abs(dy) > offsetValue / 2) {
            return 1;
        }
        if (faceRect[2] * faceRect[3] < 0.04) {
            return 2;
        }
        if (face.features < 2) {
            return 3;
        }
        return 17;
    }

    /** The last face found, as fractions of its image: x, y, width, height. */
    public static double[] getFaceRectPoints() {
        return faceRect.clone();
    }

    /**
     * Likeness of the faces in two images, from -1 to 1: the correlation of their grey levels, each
     * face cut out (the whole image where none is found) and scaled to 24 by 24.
     */
    public static double faceCompare(Bitmap first, Bitmap second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException("ZYDetector: no image to compare");
        }
        double[] a = greys(first);
        double[] b = greys(second);
        double ma = mean(a), mb = mean(b), sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < a.length; i++) {
            sab += (a[i] - ma) * (b[i] - mb);
            saa += (a[i] - ma) * (a[i] - ma);
            sbb += (b[i] - mb) * (b[i] - mb);
        }
        if (saa == 0 || sbb == 0) {
            return 0;
        }
        return Math.round(sab / Math.sqrt(saa * sbb) * 10000) / 10000.0;
    }

    /**
     * One frame of a liveness action: 0 still checking, 1 done, -1 no face, -2 past timeoutMillis
     * since the action's first frame, -3 unknown action, -4 engine not started. first starts the
     * action anew. Opening the mouth (0) grows the largest dark feature; a blink (1) takes two
     * features (the eyes) away; shaking the head (2 left, 3 right) moves the face by a quarter of
     * its width. Images come turned by the camera, so a shake is told by how far, not which way.
     */
    public static int aliveDetect(Bitmap bmp, int action, int timeoutMillis, boolean first) {
        if (!initialized) {
            return -4;
        }
        if (action < 0 || action > 3) {
            return -3;
        }
        long now = System.currentTimeMillis();
        if (first) {
            actionStart = now;
            actionBase = null;
        }
        if (now - actionStart > timeoutMillis) {
            return -2;
        }
        Face face = find(bmp);
        if (face == null) {
            return -1;
        }
        if (actionBase == null) {
            actionBase = face;
            smallestLargestFeature = face.largestFeature;
            mostFeatures = face.features;
            return 0;
        }
        smallestLargestFeature = Math.min(smallestLargestFeature, face.largestFeature);
        mostFeatures = Math.max(mostFeatures, face.features);
        boolean done;
        if (action == 0) {
            done = face.largestFeature - smallestLargestFeature > 0.015f;
        } else if (action == 1) {
            done = face.features <= mostFeatures - 2;
        } else {
            double moved = Math.hypot(face.centerX() - actionBase.centerX(), face.centerY() - actionBase.centerY());
            done = moved > face.width() / 4;
        }
        return done ? 1 : 0;
    }

    private static boolean skin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    private static boolean dark(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000 < 80;
    }

    private static int[] scan(Bitmap bmp, int width, int height) {
        Bitmap small = Bitmap.createScaledBitmap(bmp, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** The face in bmp, or null when under one pixel in fifty is skin. */
    private static Face find(Bitmap bmp) {
        int w = SCAN_WIDTH;
        int h = Math.max(1, Math.round((float) bmp.getHeight() * w / bmp.getWidth()));
        int[] px = scan(bmp, w, h);
        Face face = new Face();
        face.scanWidth = w;
        face.scanHeight = h;
        face.left = w;
        face.top = h;
        face.right = -1;
        face.bottom = -1;
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (skin(px[y * w + x])) {
                    count++;
                    face.left = Math.min(face.left, x);
                    face.right = Math.max(face.right, x);
                    face.top = Math.min(face.top, y);
                    face.bottom = Math.max(face.bottom, y);
                }
            }
        }
        if (count * 50 < w * h) {
            return null;
        }
        int fw = face.right - face.left + 1, fh = face.bottom - face.top + 1;
        faceRect = new double[]{(double) face.left / w, (double) face.top / h, (double) fw / w, (double) fh / h};
        // Dark groups inside the face box, four-connected; single pixels are noise.
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        int largest = 0;
        for (int y = face.top; y <= face.bottom; y++) {
            for (int x = face.left; x <= face.right; x++) {
                int at = y * w + x;
                if (seen[at] || !dark(px[at])) {
                    continue;
                }
                int area = 0;
                seen[at] = true;
                todo.push(at);
                while (!todo.isEmpty()) {
                    int p = todo.pop();
                    area++;
                    int px0 = p % w, py0 = p / w;
                    int[] next = {px0 > face.left ? p - 1 : -1, px0 < face.right ? p + 1 : -1,
                            py0 > face.top ? p - w : -1, py0 < face.bottom ? p + w : -1};
                    for (int n : next) {
                        if (n >= 0 && !seen[n] && dark(px[n])) {
                            seen[n] = true;
                            todo.push(n);
                        }
                    }
                }
                if (area >= 2) {
                    face.features++;
                    largest = Math.max(largest, area);
                }
            }
        }
        face.largestFeature = (float) largest / (fw * fh);
        return face;
    }

    private static double[] greys(Bitmap bmp) {
        Face face = find(bmp);
        Bitmap part = bmp;
        if (face != null) {
            part = Bitmap.createBitmap(bmp, (int) (faceRect[0] * bmp.getWidth()), (int) (faceRect[1] * bmp.getHeight()),
                    Math.max(1, (int) (faceRect[2] * bmp.getWidth())), Math.max(1, (int) (faceRect[3] * bmp.getHeight())));
        }
        int[] px = scan(part, 24, 24);
        double[] grey = new double[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            grey[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000.0;
        }
        return grey;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }
}
