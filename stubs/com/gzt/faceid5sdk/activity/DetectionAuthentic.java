/*
 * Stand-in for the face capture SDK (com.gzt.faceid5sdk.activity.DetectionAuthentic), a vendor
 * library that can't be had here. It captures a face the plain way: it opens the camera, takes the
 * first preview frame as a JPEG and hands it to the listener; a camera that can't be opened is
 * reported through onSDKUsingFail.
 */
package com.gzt.faceid5sdk.activity;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.gzt.faceid5sdk.listener.ResultListener;

import java.io.ByteArrayOutputStream;

public class DetectionAuthentic implements Camera.PreviewCallback {
    private static DetectionAuthentic instance;
    private ResultListener listener;
    private Camera camera;

    public static synchronized DetectionAuthentic getInstance(Activity activity, ResultListener listener) {
        if (instance == null) {
            instance = new DetectionAuthentic();
        }
        instance.listener = listener;
        return instance;
    }

    public void autenticateToCaptureAction(Activity activity) {
        try {
            camera = Camera.open(0);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            listener.onSDKUsingFail("camera not available: " + e.getMessage(), "-1");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (camera != frameCamera) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        camera = null;
        frameCamera.setPreviewCallback(null);
        frameCamera.stopPreview();
        frameCamera.release();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg)) {
            listener.onFaceImageCaptured(jpeg.toByteArray());
        } else {
            listener.onSDKUsingFail("frame could not be encoded", "-2");
        }
    }
}
