/*
 * Stand-in for the liveness SDK's file helper (com.cytalin.face.livenessdetectorsdk), which can't be
 * had here.
 */
package com.cytalin.face.livenessdetectorsdk.utilities.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    /** Saves bmp as a JPEG in external storage's "faces" folder; returns the file, or null. */
    public static File saveBitmap(Bitmap bmp) {
        File dir = new File(Environment.getExternalStorageDirectory(), "faces");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
