/*
 * Stand-in for the infrared face enrolment app's screen (com.gdface.face/.EnrollActivity), a
 * device-side program that can't be had here; the manifest registers it under that component. It
 * enrols the plain way: the first camera frame is the face, answered with result code 100,
 * checkresult 1 and the frame as a Base64 JPEG in data. A camera that can't be opened answers 100
 * with checkresult 0 and no data.
 */
package com.gdface.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class EnrollActivity extends Activity implements Camera.PreviewCallback {
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            camera = Camera.open(0);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            answer(0, null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (frameCamera != camera) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
        answer(1, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }

    private void answer(int checkresult, String data) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        setResult(100, new Intent().putExtra("checkresult", checkresult).putExtra("data", data));
        finish();
    }
}
